/*
 * Keeps one Bluetooth serial link to a remote device and reports every change through a Handler.
 * connect() cancels any running thread, sets STATE_CONNECTING and starts a ConnectThread, which
 * opens an RFCOMM socket; on success it hands the socket to connected(), which starts a
 * ConnectedThread to read it. State changes, the device name, chunks read, writes and failures all
 * reach the handler as Messages, in the order they were sent. mState and the two thread fields
 * change only under this object's lock. Each thread passes itself to connected() or failed(), so a
 * thread that was cancelled or replaced meanwhile is ignored.
 */
package com.DorneVel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Runs the Bluetooth serial link behind EUExBluetoothSerial: one thread connects an RFCOMM socket
 * to the device, another reads it once connected, and every change goes to the plug-in's handler.
 */
public class BluetoothSerialService {

	// Debugging
	private static final String TAG = "BluetoothSerialService";

	// Serial Port Profile
	private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Connection states
	public static final int STATE_NONE = 0;       // no link
	public static final int STATE_LISTEN = 1;     // listening for incoming connections
	public static final int STATE_CONNECTING = 2; // opening an outgoing link
	public static final int STATE_CONNECTED = 3;  // linked to a remote device

	/**
	 * Receives every report; the what codes come from EUExBluetoothSerial.
	 */
	private final Handler mHandler;
	private int mState = STATE_NONE;
	/**
	 * At most one of the two threads is set: the connect thread while connecting, the connected
	 * thread while linked, and both are null after stop() or a failure.
	 */
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	public BluetoothSerialService(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Sends MESSAGE_STATE_CHANGE with the state as arg1 each time, even when the state is
	 * unchanged.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(EUExBluetoothSerial.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Ends a connect or a link already under way, then connects to the device on a thread of its own. */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		// This has to come before the new thread is made. Closing the old socket makes its blocked
		// connect or read fail, and clearing the fields makes that thread's later connected() or
		// failed() call be dropped.
		cancelThreads();
		// Sent before the thread starts, so the handler sees CONNECTING ahead of that thread's
		// CONNECTED or failure messages.
		setState(STATE_CONNECTING);
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	/** Writes the bytes to the link, when there is one. */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			// connected() sets the state and mConnectedThread together under the lock, so in
			// STATE_CONNECTED r is never null.
			if (mState != STATE_CONNECTED) {
				return;
			}
			r = mConnectedThread;
		}
		// Written outside the lock so a slow write doesn't hold up state changes; r may have been
		// cancelled by then, and ConnectedThread.write only logs an IOException.
		r.write(out);
	}

	/**
	 * Runs only inside synchronized callers and doesn't wait for the threads to end; their later
	 * callbacks are dropped by the identity checks.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {
		// For example, if stop() runs just after the socket connects, mConnectThread is already
		// null here, so the socket is closed and nothing is reported.
		if (from != mConnectThread) {
			// stopped, or replaced by another connect, while connecting
			close(socket);
			return;
		}
		// Cleared before the read thread starts so a later failed() from this connect thread is
		// dropped.
		mConnectThread = null;
		setState(STATE_CONNECTED);
		sendText(EUExBluetoothSerial.MESSAGE_DEVICE_NAME, EUExBluetoothSerial.DEVICE_NAME, device.getName());
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
	}

	/** Reports a connect that failed or a link that was lost, unless stop() or a new connect ended it. */
	private synchronized void failed(Thread from, String text) {
		// Returns without any message, so a link ended by stop() or a new connect() sends no toast
		// and no STATE_NONE.
		if (from != mConnectThread && from != mConnectedThread) {
			return;
		}
		mConnectThread = null;
		mConnectedThread = null;
		// The toast goes before STATE_NONE, so the handler has the reason first.
		sendText(EUExBluetoothSerial.MESSAGE_TOAST, EUExBluetoothSerial.TOAST, text);
		setState(STATE_NONE);
	}

	private void sendText(int what, String key, String text) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Tolerates null because the socket factory can throw before mmSocket is set.
	 */
	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close() of socket failed", e);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private final boolean mmSecure;
		/**
		 * Volatile because run() sets it and cancel() reads it from the caller's thread. If
		 * cancel() comes before the socket exists, it closes nothing, and connected() later closes
		 * the socket instead.
		 */
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			mmSecure = secure;
		}

		public void run() {
			try {
				mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(UUID_SPP)
						: mmDevice.createInsecureRfcommSocketToServiceRecord(UUID_SPP);
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				close(mmSocket);
				failed(this, "Unable to connect device");
				return;
			}
			connected(this, mmSocket, mmDevice);
		}

		void cancel() {
			close(mmSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mmSocket.getInputStream();
				int n;
				// The loop ends on end of stream (-1) or on the IOException that a closed socket
				// gives, and both paths then close and report.
				while ((n = in.read(buffer)) >= 0) {
					if (n > 0) {
						// Copies only the n bytes read, since the shared buffer is overwritten by
						// the next read; a 3-byte read sends a 3-byte array with arg1 3.
						mHandler.obtainMessage(EUExBluetoothSerial.MESSAGE_READ_RAW, n, -1,
								Arrays.copyOf(buffer, n)).sendToTarget();
					}
				}
			} catch (IOException e) {
				Log.i(TAG, "read ended", e);
			}
			close(mmSocket);
			// After cancel() this call is dropped, because the field no longer points to this
			// thread.
			failed(this, "Device connection was lost");
		}

		void write(byte[] bytes) {
			try {
				OutputStream out = mmSocket.getOutputStream();
				out.write(bytes);
				// Sent only after the write returned, with the caller's own array rather than a
				// copy.
				mHandler.obtainMessage(EUExBluetoothSerial.MESSAGE_WRITE, -1, -1, bytes).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			close(mmSocket);
			// a read blocked on a stream that the close leaves open ends on the interrupt
			interrupt();
		}
	}
}
