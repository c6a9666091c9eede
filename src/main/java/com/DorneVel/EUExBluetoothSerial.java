/*
 * Bridges a web page's script calls to a Bluetooth serial link and reports each result back as a
 * JSON or "true"/"false" callback. The script-facing methods pass connect, write and stop requests
 * to a BluetoothSerialService built around mHandler, and mHandler turns the service's messages
 * into connection, send and receive events. Incoming chunks go into a receive queue capped at 1000
 * bytes. A read started by readBytes drains that queue into a second buffer until the requested
 * count arrives, and a Timer ends the read early with a timeout report. The read state (isReading,
 * BytesToRead and both buffers) is shared by the handler, readBytes and the timer task.
 */
package com.DorneVel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EUExBluetoothSerial extends EUExBase {
	
	// Debugging
    private static final String TAG = "EUExBluetoothSerial";
    private static final boolean D = true;
    
	// Message types sent from the BluetoothSerialService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_READ_RAW = 6;

    
    // Key names received from the BluetoothSerialService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    
    /**
     * Every callback and event name below is built from this prefix, e.g.
     * "uexBluetoothSerial.onReadCallback".
     */
    static String uexName = "uexBluetoothSerial";
        
    static String func_cb_listDevices = uexName + ".onlistDevicesCallback";
    static String func_cb_connect = uexName + ".onConnectCallback";
    static String func_cb_disconnect = uexName + ".onDisConnectCallback";
    static String func_cb_write = uexName + ".onWriteCallback";
    static String func_cb_read = uexName + ".onReadCallback";
    static String func_cb_isEnabled = uexName + ".onIsEnabledCallback";
    static String func_cb_isConnected = uexName + ".onIsConnectedCallback";
    
    /**
     * These four are events pushed from mHandler as the link changes, not replies to a particular
     * script call.
     */
    static String func_cb_dataSend = uexName + ".onDataSendEvent";
    static String func_cb_ConnectionLost = uexName + ".onConnectionLostEvent";
    static String func_cb_ConnectionSuccess = uexName + ".onConnectionSuccessEvent";
    static String func_cb_DataReceived = uexName + ".onDataReceivedEvent";

    //Receive event enable flag
    private boolean isEnableReceiveEvent = false;
    
    //recieve buffer
    private int receiveBuffSize = 1000;
    /**
     * FIFO of received bytes not yet taken by a read; the handler stops adding once it holds
     * receiveBuffSize bytes, so bytes beyond that are dropped.
     */
    private Queue<Byte> receiveBuff = new LinkedList<Byte>();
    //read buffer
    private List<Byte> readBuff = new ArrayList<Byte>();
    /**
     * True between readBytes starting a read and either the handler collecting BytesToRead bytes
     * or the timer firing.
     */
    private boolean isReading=false;
    private int BytesToRead=0;
    private int ReadTimeout=0;
    /**
     * A daemon timer exists from the start, so clean and readBytes can cancel it without a null
     * check.
     */
    private Timer ReadTimer = new Timer(true);
	
	// Local Bluetooth adapter
    private BluetoothAdapter bluetoothAdapter = null;
    
    private BluetoothSerialService bluetoothSerialService = null;
    
	/**
	 * mHandler is a field initializer, so it already exists when the service below is built with
	 * it.
	 */
	public EUExBluetoothSerial(Context context, EBrowserView view) {
		super(context, view);
		
		// Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Initialize the BluetoothSerialService to perform bluetooth connections
        bluetoothSerialService = new BluetoothSerialService(mHandler);
	}

	/**
	 * Stops the link and cancels any pending read timeout.
	 */
	@Override
	protected boolean clean() {
		// The page is closing: end the link and any pending read.
		bluetoothSerialService.stop();
		ReadTimer.cancel();
		return false;
	}
	
	// The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // MESSAGE_READ and any other unlisted code reach default and are ignored.
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                // Only the connected state raises a script event; the other states are just
                // logged.
                case BluetoothSerialService.STATE_CONNECTED:
                	if(D) Log.i(TAG, "BluetoothSerialService.STATE_CONNECTED");
                	try {
						onConnectionSuccess();
					} catch (JSONException e) {
						e.printStackTrace();
					}
                    break;
                case BluetoothSerialService.STATE_CONNECTING:
                	if(D) Log.i(TAG, "BluetoothSerialService.STATE_CONNECTING");
                    break;
                case BluetoothSerialService.STATE_LISTEN:
                	if(D) Log.i(TAG, "BluetoothSerialService.STATE_LISTEN");
                    break;
                case BluetoothSerialService.STATE_NONE:
                	if(D) Log.i(TAG, "BluetoothSerialService.STATE_NONE");
                    break;
                }
                break;
            // Echoes bytes the service reports as written to the page's data-send event.
            case MESSAGE_WRITE:
                byte[] writeBuf = (byte[]) msg.obj;
                try {
					onDataSend(writeBuf);
				} catch (JSONException e) {
				}
                break;
            case MESSAGE_READ_RAW:
                byte[] readBuf = (byte[]) msg.obj;
                
                // The event gets the whole chunk, even the part the full receive queue drops
                // below.
                if (isEnableReceiveEvent) {
					try {
						onDataReceived(readBuf);
					} catch (JSONException e) {
					}
				}

                
                //fill in recieve buffer
                for (int i=0; i< readBuf.length; i++){
                	// Example: with 998 bytes queued and a 5-byte chunk, 2 bytes are stored and
                	// the loop stops, losing 3.
                	if (receiveBuff.size() < receiveBuffSize) {
						receiveBuff.offer(readBuf[i]);
					}
                	else {
						break;
					}
                }
                
                // Moves queued bytes into readBuff one at a time, stopping when the queue empties
                // or the count is met.
                if (isReading) {
                	while(true) {
                		Byte tmp=receiveBuff.poll();
                		if (tmp != null) {
                			readBuff.add(tmp);
							// Reaching the count ends the read at once, so any bytes still queued
							// stay for the next read; e.g. BytesToRead 4 and 6 new bytes leave 2
							// queued.
							if (readBuff.size() == BytesToRead) {
								//Done
								ReadTimer.cancel();
								isReading = false;
								JSONObject info = new JSONObject();
								try {
									info.put("state", "ok");
									info.put("type","hex");
									JSONArray ja=new JSONArray();
	                                for (int i = 0; i < readBuff.size(); i++) {
										// The mask turns the signed byte into 0 to 255, so byte -1
										// is reported as 255.
										ja.put(readBuff.get(i) & 0xff);
									}
	                                info.put("data", ja);
	                                readBuff.clear();
									jsCallback(func_cb_read, 0, 1, info.toString());
								} catch (Exception e) {
								}
								break;
								
							}
						} else {
							break;
						}
					}
				}
                break;
            case MESSAGE_DEVICE_NAME:
                Log.i(TAG, msg.getData().getString(DEVICE_NAME));
                break;
            // The service's toast text is passed to the script as the connection-lost event's
            // payload.
            case MESSAGE_TOAST:
            	String toast = msg.getData().getString(TOAST);
            	try {
					onConnectionLost(toast);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	break;
            default:
            	break;
            }
        }
    };
	
	/**
	 * Reports only bonded (paired) devices as a JSON array of name, address, uuids and, when
	 * known, class.
	 */
	public void listDevices(String[] parm) throws JSONException {
		JSONArray deviceList = new JSONArray();
		
		
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
		
		for (BluetoothDevice device : bondedDevices) {
			JSONObject json = new JSONObject();
			json.put("name", device.getName());
			json.put("address", device.getAddress());
			
			ParcelUuid[] uuids = device.getUuids();
			JSONArray ja = new JSONArray();
			// getUuids() returns null when the device's services are not known yet
			if (uuids != null) {
				for (ParcelUuid uuid : uuids) {
					ja.put(uuid.toString());
				}
			}
			json.put("uuids", ja);
			
			if (device.getBluetoothClass() != null) {
				json.put("class", device.getBluetoothClass().getDeviceClass());
			}
			
			deviceList.put(json);
			
		}
		
		 jsCallback(func_cb_listDevices, 0, 1, deviceList.toString());
		
		
	}
	
	/**
	 * The "true" reply comes straight after handing the device to the service; the
	 * connection-success event arrives later, when the handler sees STATE_CONNECTED.
	 */
	public void connect(String parm[]) throws JSONException {
		String macAddress = parm[0];
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
		boolean secure=true;
		
		if (device == null) {
			jsCallback(func_cb_connect, 0, 1, "false");
		}
		else {
			bluetoothSerialService.connect(device, secure);
			jsCallback(func_cb_connect, 0, 1, "true");
		}
				
	}
	
	/**
	 * Same as connect, except the service is asked for an insecure connection.
	 */
	public void connectInsecure(String parm[]) throws JSONException {
		String macAddress = parm[0];
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
		boolean secure=false;
		
		if (device == null) {
			jsCallback(func_cb_connect, 0, 1, "false");
		}
		else {
			bluetoothSerialService.connect(device, secure);
			jsCallback(func_cb_connect, 0, 1, "true");
		}

	}
	
	/**
	 * Replies "true" right after stopping the service, whatever state the link was in.
	 */
	public void disconnect(String parm[]) throws JSONException {
		bluetoothSerialService.stop();
		
		jsCallback(func_cb_disconnect, 0, 1, "true");
	}
	
	public void writeString(String param[]) {
		if (param.length == 0) {
			return;
		}
		String strdata = param[0];
        // Encodes with the platform's default charset.
        byte[] d = strdata.getBytes();        
        bluetoothSerialService.write(d);
		
		jsCallback(func_cb_write, 0, 1, "true");
	}
	
	public void writeHexString(String param[]) {
		if (param.length == 0) {
			return;
		}
		
		String strdata = param[0];
		// An odd-length string yields an empty array, and that empty array is still written and
		// acknowledged.
		byte[] d = StringHexToBytes(strdata);
		
		bluetoothSerialService.write(d);
		jsCallback(func_cb_write, 0, 1, "true");
	}
	
	public void writeHexJson(String param[]) throws JSONException {
		if (param.length == 0) {
			return;
		}
		
		String strdata = param[0];
		// Throws JSONException if the text is not a JSON array.
		byte[] d = StringJsonToBytes(strdata);
		
		bluetoothSerialService.write(d);
		jsCallback(func_cb_write, 0, 1, "true");
	}
	
	/**
	 * param[0] is the byte count and param[1] the timeout in milliseconds; a non-numeric value
	 * throws NumberFormatException.
	 */
	public void readBytes(String param[]) {
		
		
		if (param.length >= 2){
			BytesToRead = Integer.parseInt(param[0]);
			ReadTimeout = Integer.parseInt(param[1]);
			
			// A zero count or zero timeout leaves any current read and the queue untouched.
			if (BytesToRead == 0 || ReadTimeout == 0) {
				return;
			} else {
				// An absent third argument flushes the queue, and "true" in any letter case does
				// too; any other value keeps bytes that arrived before the call.
				if (param.length >= 3) {
					if (param[2].toLowerCase().equals("true")) {
						//flush the receive buffer
						receiveBuff.clear();
					}
				} else {
					//flush the receive buffer
					receiveBuff.clear();
				}
				
				//Start read process
				//using readTimer to process the timeout
				
				readBuff.clear();
				isReading = true;
			
				// A pending read's timer is cancelled, so that its timeout can't end this read. A new
				// Timer is made for each read because a cancelled Timer rejects any further schedule call.
				ReadTimer.cancel();
				ReadTimer = new Timer(true);
				ReadTimer.schedule(new TimerTask(){

					// Runs on the timer's own thread, not the handler's.
					public void run() {
						//timeout, stop read
						
						ReadTimer.cancel();
						
						// Reports the partial bytes gathered so far with state "timeout" and
						// clears them; e.g. 2 of 4 requested bytes give data [a, b].
						if (readBuff.size() != BytesToRead) {
							try {
								isReading = false;
								JSONObject info = new JSONObject();
								info.put("state", "timeout");
								info.put("type","hex");
								JSONArray ja=new JSONArray();
                                for (int i = 0; i < readBuff.size(); i++) {
									ja.put(readBuff.get(i) & 0xff);
								}
                                info.put("data", ja);
                                readBuff.clear();
								jsCallback(func_cb_read, 0, 1, info.toString());
							} catch (Exception e) {
							}
						}
					
					}
					
				}, ReadTimeout);
				// Bytes kept from before the read move into it on the handler, as arriving ones do.
				mHandler.obtainMessage(MESSAGE_READ_RAW, new byte[0]).sendToTarget();
			}
		}
	}
	
	/**
	 * Replies "true" or "false" according to whether the local adapter is turned on.
	 */
	public void isEnabled(String parm[]) throws JSONException {
		if (bluetoothAdapter.isEnabled()) {
			jsCallback(func_cb_isEnabled, 0, 1, "true");
		}
		else {		
			jsCallback(func_cb_isEnabled, 0, 1,  "false");
		}
	}
	
	/**
	 * Asks the service for its current state; any state other than STATE_CONNECTED, connecting
	 * included, gives "false".
	 */
	public void isConnected(String parm[]) throws JSONException {
		if (bluetoothSerialService.getState() == BluetoothSerialService.STATE_CONNECTED) {
			jsCallback(func_cb_isConnected, 0, 1, "true");
		}
		else {
			jsCallback(func_cb_isConnected, 0, 1, "false");
		}
	}
	
	/**
	 * Turns on the per-chunk data-received event; reads through readBytes work either way.
	 */
	public void EnableReceiveEvent(String parm[]) throws JSONException {
		isEnableReceiveEvent = true;
	}
	
	public void DisableReceiveEvent(String parm[]) throws JSONException {
		isEnableReceiveEvent = false;
	}
	
	/**
	 * Convert a String type HEX to bytes HEX
	 * @param data
	 * @return The converted bytes
	 */
	private byte[] StringHexToBytes(String data) {
		byte[] d;
        int len = data.length();
        // Each pair of hex digits becomes one byte, e.g. "0aFF" gives 0x0A and 0xFF; a non-hex
        // pair throws NumberFormatException.
        if (len % 2 != 0) {
        	//the string length must be even
        	d = new byte[0];
        }
        else {
        	len = len/2;
        	d = new byte[len];
        	for (int i=0;i<len;i++) {
        		d[i] = (byte) (Integer.parseInt(data.substring(i*2, i*2+2),16)&0xff);
        	}
        }
		return d;
	}
	
	/**
	 * Convert JSON array to bytes HEX
	 * @param data
	 * @return The converted bytes
	 * @throws JSONException 
	 */
	private byte[] StringJsonToBytes(String data) throws JSONException {
		JSONArray ja = new JSONArray(data);
		int len = ja.length();
		byte[] d = new byte[len];
		
		for (int i=0;i<len;i++) {
			// Each element is read as a decimal integer and masked to its low 8 bits, e.g. [1,
			// 255, 256] gives 1, 0xFF and 0; an element like 1.5 throws NumberFormatException.
			d[i] = (byte) (Integer.parseInt(ja.get(i).toString(),10)&0xff);
		}
		
		return d;
	}
	
	private void onConnectionLost(String error) throws JSONException {
		
		jsCallback(func_cb_ConnectionLost, 0, 1, error);
	}
    
	private void onConnectionSuccess() throws JSONException {
		
		jsCallback(func_cb_ConnectionSuccess, 0, 1, "true");
	}
    
	/**
	 * Empty or null chunks send no event, so the empty message posted by readBytes only drains the
	 * queue.
	 */
	private void onDataReceived(byte[] data) throws JSONException {
		if (data == null || data.length <= 0) {
			return;
		}
		
		JSONObject json = new JSONObject();
		json.put("type", "hex");
		JSONArray ja = new JSONArray();
		
		for (int i=0;i<data.length;i++) {
			ja.put(data[i] & 0xff);
		}
		json.put("data", ja);

		jsCallback(func_cb_DataReceived, 0, 1, json.toString());
	}
	
	/**
	 * Formats the written bytes like received ones: type "hex" with values 0 to 255.
	 */
	private void onDataSend(byte[] data) throws JSONException {
		if (data == null || data.length <= 0) {
			return;
		}
		
		JSONObject json = new JSONObject();
		json.put("type", "hex");
		JSONArray ja = new JSONArray();
		
		for (int i=0;i<data.length;i++) {
			ja.put(data[i] & 0xff);
		}
		json.put("data", ja);

		jsCallback(func_cb_dataSend, 0, 1, json.toString());
	}
    

    

}
