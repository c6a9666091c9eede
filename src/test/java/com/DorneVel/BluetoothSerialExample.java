/*
 * Runs the plug-in through a whole session the way page script would, printing each callback the
 * page is handed. It checks the adapter, lists bonded devices, connects, writes a string, reads
 * three bytes the device sends, and disconnects. Robolectric's shadows provide the adapter and one
 * bonded device, and a subclass of the web view records each URL in calls. The plug-in's handler
 * runs on the main looper, which moves only when idled, so each asynchronous step waits in await()
 * until its callback turns up.
 */
package com.DorneVel;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.zywx.wbpalmstar.engine.EBrowserView;

/**
 * Starts the plug-in as the engine that loads it would, and calls it as page script would. The
 * engine is the stand-in in stubs/; Robolectric's Bluetooth shadows stand in for the radio and the
 * remote device. Run it with: mvn -B test -Dtest=BluetoothSerialExample
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSerialExample {

	/**
	 * Every URL handed to the page, in order; a copy-on-write list lets await() iterate while
	 * calls are added.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<String>();

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		String address = "00:11:22:33:44:55";
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName("Serial device");
		// Bonded, so listDevices reports it and connect can find it by address.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));

		// the page prints every call that it is handed
		EBrowserView view = new EBrowserView(context) {
			@Override
			public void loadUrl(String url) {
				System.out.println(url);
				calls.add(url);
			}
		};
		EUExBluetoothSerial plugin = new EUExBluetoothSerial(context, view);

		plugin.isEnabled(new String[0]);
		plugin.listDevices(new String[0]);
		plugin.connect(new String[] {address});
		// The connect runs on its own thread, so the success event comes only after the looper has
		// been idled.
		await("onConnectionSuccessEvent");
		plugin.isConnected(new String[0]);

		plugin.writeString(new String[] {"hello"});
		await("onDataSendEvent");
		// Gets the device's socket again and reads the plug-in's write from its output sink; five
		// bytes is the length of hello.
		InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
		byte[] written = new byte[5];
		sink.read(written);
		System.out.println("the device read: " + new String(written));

		plugin.EnableReceiveEvent(new String[0]);
		plugin.readBytes(new String[] {"3", "2000"});
		OutputStream feeder = shadowOf(device.createRfcommSocketToServiceRecord(null)).getInputStreamFeeder();
		// Exactly the three bytes that readBytes asked for, so the read is met well before its
		// 2000 ms.
		feeder.write(new byte[] {0x4f, 0x4b, 0x0a});
		// Wakes the blocked read without waiting.
		feeder.flush();
		await("onReadCallback");

		plugin.disconnect(new String[0]);
		plugin.isConnected(new String[0]);
	}

	/** Runs the main looper, where the plug-in's handler works, until the page is handed the call. */
	private void await(String name) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds, before failing.
		for (int i = 0; i < 500; i++) {
			// Runs the handler messages that the service threads queued.
			shadowOf(Looper.getMainLooper()).idle();
			for (String call : calls) {
				if (call.contains(name)) {
					return;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + name);
	}
}
