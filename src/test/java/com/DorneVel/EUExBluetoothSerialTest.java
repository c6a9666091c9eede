/*
 * Checks the plug-in's page-facing calls against Robolectric's Bluetooth shadows. It covers
 * bonded-device listing, adapter state, secure and insecure connect, disconnect, the three write
 * forms, and readBytes with its queue, flush and timeout. It also covers receive events, the
 * receive buffer limit, and the reports of a lost link or a failed connect. setUp bonds one device
 * and records every URL the plug-in hands the web view. send() and received() work the device's
 * end of the socket, and await() and data() pick callbacks out of the record. Results are awaited
 * by count, so the tests depend on the order in which callbacks of one name arrive.
 */
package com.DorneVel;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.os.ParcelUuid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.zywx.wbpalmstar.engine.EBrowserView;

@RunWith(RobolectricTestRunner.class)
public class EUExBluetoothSerialTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * The argument array for calls that take none.
	 */
	private static final String[] NONE = new String[0];

	private final List<String> calls = new CopyOnWriteArrayList<String>();
	private BluetoothAdapter adapter;
	private BluetoothDevice device;
	private EUExBluetoothSerial plugin;

	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Turned on so the plug-in finds Bluetooth enabled unless a test turns it off.
		shadowOf(adapter).setEnabled(true);
		device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		EBrowserView view = new EBrowserView(RuntimeEnvironment.getApplication()) {
			@Override
			public void loadUrl(String url) {
				calls.add(url);
			}
		};
		plugin = new EUExBluetoothSerial(RuntimeEnvironment.getApplication(), view);
	}

	@Test
	public void listDevicesListsTheBondedDevices() throws Exception {
		shadowOf(device).setName("Serial");
		shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb")});
		// Built by reflection because BluetoothClass has no public constructor.
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)));
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		shadowOf(other).setName("Other");
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(asList(device, other)));

		plugin.listDevices(NONE);

		// Contains-checks, since the order of a HashSet is not fixed. The class 1028 is
		// AUDIO_VIDEO_WEARABLE_HEADSET (0x0404); the other device, which has no class, gets no
		// class key and an empty uuids array.
		String list = data("onlistDevicesCallback").get(0);
		assertTrue(list, list.contains("{\"name\":\"Serial\",\"address\":\"" + ADDRESS
				+ "\",\"uuids\":[\"00001101-0000-1000-8000-00805f9b34fb\"],\"class\":1028}"));
		assertTrue(list, list.contains("{\"name\":\"Other\",\"address\":\"00:11:22:33:44:66\",\"uuids\":[]}"));
	}

	@Test
	public void isEnabledFollowsTheAdapter() throws Exception {
		shadowOf(adapter).setEnabled(false);
		plugin.isEnabled(NONE);
		shadowOf(adapter).setEnabled(true);
		plugin.isEnabled(NONE);
		// One callback per call, in call order, each following the adapter's state at that moment.
		assertEquals(asList("false", "true"), data("onIsEnabledCallback"));
	}

	@Test
	public void connectOpensTheSecureSocketAndConnectInsecureAnother() throws Exception {
		plugin.connect(new String[] {ADDRESS});
		await("onConnectionSuccessEvent", 1);
		assertTrue(device.createRfcommSocketToServiceRecord(null).isConnected());
		plugin.isConnected(NONE);

		// the link under way is ended, closing the secure socket, which the insecure connect then doesn't use
		plugin.connectInsecure(new String[] {ADDRESS});
		await("onConnectionSuccessEvent", 2);
		plugin.isConnected(NONE);

		// The first link's read thread ends when connectInsecure closes its socket. failed() drops
		// it because it is no longer current, so both connects succeed and no lost event comes.
		assertEquals(asList("true", "true"), data("onConnectCallback"));
		assertEquals(asList("true", "true"), data("onIsConnectedCallback"));
		assertEquals(0, data("onConnectionLostEvent").size());
	}

	@Test
	public void disconnectEndsTheLink() throws Exception {
		connect();
		// No await is needed: disconnect and isConnected already agree with no looper step between
		// them.
		plugin.disconnect(NONE);
		plugin.isConnected(NONE);
		assertEquals(asList("true"), data("onDisConnectCallback"));
		assertEquals(asList("false"), data("onIsConnectedCallback"));
		assertFalse(device.createRfcommSocketToServiceRecord(null).isConnected());
	}

	@Test
	public void writesReachTheDeviceAndComeBackAsDataSent() throws Exception {
		connect();
		plugin.writeString(new String[] {"hi"});
		plugin.writeHexString(new String[] {"0aFF"});
		// Each form reduces to bytes: hi is 104 and 105, and 0aFF is 10 and 255 whatever the case.
		// In the JSON, 256 keeps only its low byte, 0, and -1 becomes 255.
		plugin.writeHexJson(new String[] {"[1,256,-1]"});

		await("onDataSendEvent", 3);
		assertEquals(asList("{\"type\":\"hex\",\"data\":[104,105]}", "{\"type\":\"hex\",\"data\":[10,255]}",
				"{\"type\":\"hex\",\"data\":[1,0,255]}"), data("onDataSendEvent"));
		assertEquals(asList("true", "true", "true"), data("onWriteCallback"));
		// All seven bytes arrive in write order, with nothing written twice.
		assertEquals("[104, 105, 10, 255, 1, 0, 255]", received(7));
	}

	@Test
	public void writesOfNothingSendNoDataSentEvent() throws Exception {
		connect();
		// The odd-length hex and the three empty calls send nothing. Only z reaches the device,
		// and just two write callbacks come, both true.
		plugin.writeHexString(new String[] {"abc"});
		plugin.writeString(NONE);
		plugin.writeHexString(NONE);
		plugin.writeHexJson(NONE);
		plugin.writeString(new String[] {"z"});

		assertEquals("{\"type\":\"hex\",\"data\":[122]}", await("onDataSendEvent", 1));
		assertEquals(1, data("onDataSendEvent").size());
		assertEquals(asList("true", "true"), data("onWriteCallback"));
		assertEquals("[122]", received(1));
	}

	@Test
	public void readBytesReturnsTheBytesTheDeviceSends() throws Exception {
		connect();
		plugin.readBytes(new String[] {"3", "2000"});
		// 0xf0 comes back as 240, since the data is given as unsigned numbers.
		send(0x4f, 0x4b, 0xf0);
		assertEquals("{\"state\":\"ok\",\"type\":\"hex\",\"data\":[79,75,240]}", await("onReadCallback", 1));
	}

	@Test
	public void readBytesQueuesFlushesAndTimesOut() throws Exception {
		connect();
		// A zero count and a zero timeout give no read callback, since the first one awaited below
		// is the [1,2] read.
		plugin.readBytes(new String[] {"0", "100"});
		plugin.readBytes(new String[] {"1", "0"});

		plugin.readBytes(new String[] {"2", "2000"});
		send(1, 2, 3);
		// Two of the three bytes are taken and 3 is left queued.
		assertEquals("[1,2]", read(1));
		// no third argument: the queued 3 is flushed
		plugin.readBytes(new String[] {"1", "2000"});
		send(4);
		assertEquals("[4]", read(2));

		plugin.readBytes(new String[] {"2", "2000"});
		send(5, 6, 7, 8);
		assertEquals("[5,6]", read(3));
		// false: the queued 7 and 8 are kept, and a read of them needs no new chunk
		plugin.readBytes(new String[] {"1", "2000", "false"});
		// 7 comes from the queue with no send.
		assertEquals("[7]", read(4));
		plugin.readBytes(new String[] {"2", "2000", "false"});
		send(9);
		// The queued 8 plus the new 9 meet the count of two.
		assertEquals("[8,9]", read(5));

		// a new read replaces a pending one, whose timeout then ends nothing
		plugin.readBytes(new String[] {"1", "100"});
		plugin.readBytes(new String[] {"1", "2000"});
		// 300 ms is past the replaced read's 100 ms timeout, and that read gives no callback,
		// since the next one is the sixth.
		Thread.sleep(300);
		send(10);
		assertEquals("[10]", read(6));

		plugin.readBytes(new String[] {"3", "1000"});
		send(11);
		// Only one of three bytes comes within 1000 ms, so the seventh callback is a timeout
		// carrying the partial data.
		assertEquals("{\"state\":\"timeout\",\"type\":\"hex\",\"data\":[11]}", await("onReadCallback", 7));
		assertEquals(7, data("onReadCallback").size());
	}

	@Test
	public void receiveEventsComeOnlyWhileEnabled() throws Exception {
		connect();
		plugin.EnableReceiveEvent(NONE);
		send(1);
		assertEquals("{\"type\":\"hex\",\"data\":[1]}", await("onDataReceivedEvent", 1));

		plugin.DisableReceiveEvent(NONE);
		plugin.readBytes(new String[] {"1", "2000"});
		send(2);
		await("onReadCallback", 1);
		// The read still gets byte 2, but no second received event is made.
		assertEquals(1, data("onDataReceivedEvent").size());
	}

	@Test
	public void theReceiveBufferKeeps1000BytesWhileTheEventSeesTheWholeChunk() throws Exception {
		connect();
		plugin.EnableReceiveEvent(NONE);
		// 1010 zero bytes in a single chunk.
		send(new int[1010]);
		String event = await("onDataReceivedEvent", 1);
		assertEquals(1010, new JSONObject(event).getJSONArray("data").length());

		// With no flush, it waits for 1001 bytes while only 1000 of the 1010 are kept, so it times
		// out after 1000 ms with 1000 bytes.
		plugin.readBytes(new String[] {"1001", "1000", "false"});
		JSONObject read = new JSONObject(await("onReadCallback", 1));
		assertEquals("timeout", read.getString("state"));
		assertEquals(1000, read.getJSONArray("data").length());
	}

	@Test
	public void aLostLinkAndAFailedConnectAreReported() throws Exception {
		connect();
		// Closing the feeder ends the input stream, so the read loop sees end of stream and the
		// service reports the lost link.
		socket().getInputStreamFeeder().close();
		assertEquals("Device connection was lost", await("onConnectionLostEvent", 1));

		// the lost link closed the device's socket, so connecting to it again fails
		plugin.connect(new String[] {ADDRESS});
		assertEquals("Unable to connect device", await("onConnectionLostEvent", 2));
		plugin.isConnected(NONE);
		// Only one isConnected call is made, and the failed connect left it false.
		assertEquals(asList("false"), data("onIsConnectedCallback"));
	}

	private void connect() throws Exception {
		plugin.connect(new String[] {ADDRESS});
		await("onConnectionSuccessEvent", 1);
	}

	private ShadowBluetoothSocket socket() throws IOException {
		// The tests rely on each call giving the same socket the plug-in connected, since send()
		// and received() work on it.
		return shadowOf(device.createRfcommSocketToServiceRecord(null));
	}

	/** The device sends the bytes. */
	private void send(int... bytes) throws IOException {
		byte[] chunk = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// The cast keeps the low eight bits, so 0xf0 is sent as the byte -16.
			chunk[i] = (byte) bytes[i];
		}
		socket().getInputStreamFeeder().write(chunk);
		// wakes the read, which a pipe otherwise leaves waiting up to a second
		socket().getInputStreamFeeder().flush();
	}

	/** What the device read, as unsigned numbers: all of it, since writes are done when the write callback comes. */
	private String received(int n) throws IOException {
		// Checks that exactly n bytes were written, no more.
		assertEquals(n, socket().getOutputStreamSink().available());
		List<Integer> got = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) {
			// read() gives 0 to 255, so the list prints unsigned values.
			got.add(socket().getOutputStreamSink().read());
		}
		return got.toString();
	}

	/** The data of the nth read callback, which must have succeeded. */
	private String read(int n) throws Exception {
		JSONObject read = new JSONObject(await("onReadCallback", n));
		assertEquals("ok", read.getString("state"));
		return read.getJSONArray("data").toString();
	}

	/** Runs the main looper, where the plug-in's handler works, until the page has had n calls of the name. */
	private String await(String name, int n) throws InterruptedException {
		// Like the example's wait, up to about five seconds, but counting calls of the name.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<String> got = data(name);
			if (got.size() >= n) {
				// Returns the nth call even when more have come, so later extra calls don't fail
				// the wait.
				return got.get(n - 1);
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + name + " #" + n + " in " + calls);
	}

	/** The data of each call of the name that the page was handed. */
	private List<String> data(String name) {
		List<String> got = new ArrayList<String>();
		for (String call : calls) {
			// The trailing parenthesis matches the exact name, so onConnectCallback doesn't take
			// in onConnectionSuccessEvent calls.
			if (call.startsWith("javascript:uexBluetoothSerial." + name + "(")) {
				// Takes the text between the first quote and the closing "')" that jsCallback
				// adds, so ...onIsEnabledCallback(op,type,'true') gives true.
				got.add(call.substring(call.indexOf('\'') + 1, call.length() - 2));
			}
		}
		return got;
	}
}
