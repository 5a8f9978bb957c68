/*
 * Turns location on, picks the first choice of the sharing form, and checks that the friends
 * service's locateMe requests arrive about one second apart. They must carry the latitude and
 * longitude of the map's latest fix.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

import stubs.server.WebServer;
import unnamed.LocationFix;

public class SharingTest {
	@Test
	public void sharingSendsThePositionEverySecondChosen() throws Exception {
		// Set before Phone.start is called.
		System.setProperty("microedition.location.version", "1.0");
		ZalveNexMain app = Phone.start();
		// The friends service's locateMe, seen here only as it arrives
		List<String> sent = new CopyOnWriteArrayList<>();
		List<Long> at = new CopyOnWriteArrayList<>();
		Phone.web.register("mob.friendmap.example/user/locateMe/", ex -> {
			sent.add(ex.getRequestURI().getRawQuery());
			at.add(System.currentTimeMillis());
			WebServer.reply(ex, 200, "text/xml", "<kml></kml>");
		});
		app.toggleLocation();
		Phone.waitFor("a fix", () -> app.mapCanvas.lastFix != null);

		app.showSharingForm();
		((ChoiceGroup) app.sharingForm.get(0)).setSelectedIndex(0, true);
		app.commandAction(app.okCommand, app.sharingForm);
		Phone.waitFor("two positions sent", () -> sent.size() >= 3);
		// The mean of the two gaps between the first and third request: arrivals at 0, 1010 and
		// 1990 ms give 995.
		long gap = (at.get(2) - at.get(0)) / 2;
		assertTrue("1 s apart: " + gap, gap > 500 && gap < 2000);
		Map<String, String> position = WebServer.params(sent.get(2));
		// the map centre, which follows the fix (the car moves about 1e-4 degrees a second)
		LocationFix fix = app.mapCanvas.lastFix;
		// A tolerance of 1e-3 degrees, ten seconds of the car's movement, so a fix read slightly
		// after the request still matches.
		assertEquals(fix.lat, Double.parseDouble(position.get("lat")), 1e-3);
		assertEquals(fix.lon, Double.parseDouble(position.get("lon")), 1e-3);
	}
}
