package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import org.junit.Test;

import unnamed.LocationFetcher;
import unnamed.LocationFix;
import unnamed.ScanListener;

public class LocationTest {
	@Test
	public void theBuiltInGpsMovesTheFixUpMarketStreetInKmh() throws Exception {
		// The phone's JSR-179 API, as run.sh announces it
		System.setProperty("microedition.location.version", "1.0");
		// The phone's JSR-179 API is announced before the program starts, so it is in place when
		// the location code looks for it.
		ZalveNexMain app = Phone.start();
		app.toggleLocation();
		// The drive reaches 45 km/h (12.5 m/s) a few seconds after its first fix
		Phone.waitFor("a fix over 20 km/h", () -> app.mapCanvas.lastFix != null && app.mapCanvas.lastFix.speed > 20);
		LocationFix fix = app.mapCanvas.lastFix;
		assertTrue(fix.valid);
		// The drive peaks at 12.5 m/s, which is 12.5 × 3.6 = 45 km/h. A value below 50 shows the
		// speed is in km/h.
		assertTrue(fix.speed < 50);
		assertEquals(43, fix.heading, 4);
		assertEquals(37.764, fix.lat, 0.003);
		assertEquals(-122.433, fix.lon, 0.003);
		assertEquals(LocationProvider.AVAILABLE, app.mapCanvas.locationStatus);

		// A fix told before getLocation has returned is replayed to a listener set after it
		LocationFetcher early = new LocationFetcher(app.display, app.mapCanvas);
		Phone.waitFor("getLocation", () -> early.lastLocation != null);
		early.stop();
		// Stopped and cleared first, so the latitude the listener gets can only come from the fix
		// passed to onLocation below.
		early.lastLocation = null;
		early.onLocation(null, new Location(new QualifiedCoordinates(0.5, 0.25, 0, 5, 8), 1, 90, 0) {});
		double[] told = new double[1];
		early.setListener(new ScanListener() {
			public void found(double lon, double lat, double altitude, double speed, double heading, long time, boolean valid) {
				told[0] = lat;
			}
			public void statusInfo(int code, String text) {
			}
		});
		assertEquals(0.5, told[0], 1e-9);
	}

	/** Invalid fixes seconds apart after the path has filled take no place in it: the next valid fix is kept */
	@Test
	public void invalidFixesAfterAFullPathLeaveItsLength() throws Exception {
		ZalveNexMain app = Phone.start();
		// Times start an hour ahead of the clock and step 2000 ms per fix, so they always
		// increase.
		long time = System.currentTimeMillis() + 3600000;
		for (int i = 0; i < 103; i++) {
			LocationFix fix = new LocationFix(10, 45, 0, 0, Double.NaN, time += 2000);
			// Fixes 0 to 99 fill the path, 100 and 101 are invalid, and 102 is valid again.
			fix.valid = i < 100 || i == 102;
			app.mapCanvas.onLocationUpdate(fix);
		}
		assertEquals(100, app.mapCanvas.pathLength);
	}
}
