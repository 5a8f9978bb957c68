package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.location.LocationProvider;

import org.junit.Test;

import unnamed.LocationFix;

public class LocationTest {
	@Test
	public void theBuiltInGpsMovesTheFixUpMarketStreetInKmh() throws Exception {
		// The phone's JSR-179 API, as run.sh announces it
		System.setProperty("microedition.location.version", "1.0");
		ZalveNexMain app = Phone.start();
		app.toggleLocation();
		// The drive reaches 45 km/h (12.5 m/s) a few seconds after its first fix
		Phone.waitFor("a fix over 20 km/h", () -> app.mapCanvas.lastFix != null && app.mapCanvas.lastFix.speed > 20);
		LocationFix fix = app.mapCanvas.lastFix;
		assertTrue(fix.valid);
		assertTrue(fix.speed < 50);
		assertEquals(43, fix.heading, 4);
		assertEquals(37.764, fix.lat, 0.003);
		assertEquals(-122.433, fix.lon, 0.003);
		assertEquals(LocationProvider.AVAILABLE, app.mapCanvas.locationStatus);
	}
}
