/*
 * Runs the program against BlueCove's emulated Bluetooth stack, with a stub NMEA GPS as a second
 * device on it. Toggling location must open a device search that lists only that GPS, and
 * selecting it must produce a valid fix and a btspp URL. A second search, whose service search is
 * held open with latches, checks that a repeated select during that search neither fires the
 * callback nor breaks the search's later completion.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.List;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import stubs.gps.NmeaDevice;
import unnamed.DeviceSearchScreen;

public class BluetoothGpsTest {
	@Test
	public void theSearchFindsTheGpsWhoseStreamMovesTheFix() throws Exception {
		// BlueCove's emulated air in this JVM, the GPS a device of its own on it
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emulator.properties", "stubs/data/bluecove.emulator.properties");
		EmulatorTestsHelper.startInProcessServer();
		// The GPS gets its own emulated stack in this process, so the phone's inquiry can find it
		// as a separate device.
		EmulatorTestsHelper.runNewEmulatorStack(NmeaDevice::serveBluetooth);
		ZalveNexMain app = Phone.start();
		// The phone's own device, for every thread of the program
		EmulatorTestsHelper.useThreadLocalEmulator();
		// Threads the program starts later use this stack by default, instead of creating their
		// own.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());

		app.toggleLocation();
		Phone.waitFor("the device search", () -> app.display.getCurrent() instanceof DeviceSearchScreen);
		DeviceSearchScreen search = (DeviceSearchScreen) app.display.getCurrent();
		// The test waits for search state 2, after which it expects exactly one device listed.
		Phone.waitFor("the inquiry", () -> search.state == 2);
		assertEquals(1, search.size());
		assertEquals("NMEA GPS", search.getString(0));
		search.commandAction(List.SELECT_COMMAND, search);

		Phone.waitFor("the stream's fix", () -> app.mapCanvas.lastFix != null);
		assertTrue(app.urlGPS, app.urlGPS.startsWith("btspp://"));
		// Nine satellites is the count the stub's NMEA stream is expected to report.
		assertEquals(9, app.mapCanvas.nmeaReader.satelliteCount);
		assertTrue(app.mapCanvas.lastFix.valid);

		// A select pressed while the chosen device's services are searched is ignored
		CountDownLatch searching = new CountDownLatch(1), release = new CountDownLatch(1);
		// The override blocks the service-search completion until release opens, holding the
		// screen mid-search.
		DeviceSearchScreen again = new DeviceSearchScreen(app.display, null, 4353) {
			public void serviceSearchCompleted(int id, int code) {
				searching.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				super.serviceSearchCompleted(id, code);
			}
		};
		ArrayList<String> done = new ArrayList<>();
		again.setCallback((source, code) -> done.add(again.serviceUrl));
		Phone.waitFor("the second inquiry", () -> again.state == 2);
		again.commandAction(List.SELECT_COMMAND, again);
		searching.await();
		// The short sleep gives the select pressed during the search time to act before the
		// callback is checked.
		Thread.sleep(300);
		again.commandAction(List.SELECT_COMMAND, again);
		assertTrue(done.isEmpty());
		release.countDown();
		// Once released, the completion must still reach the callback exactly as if no second
		// select had come.
		Phone.waitFor("the search's end", () -> !done.isEmpty());
		assertTrue(done.get(0), done.get(0).startsWith("btspp://"));
	}
}
