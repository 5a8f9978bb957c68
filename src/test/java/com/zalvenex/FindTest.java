/*
 * Runs searches through the find form and checks the results list, the points added to the map and
 * the map's centring. A search counts as done when the results list or an alert is current and
 * loading finds no HttpLoader frame on any thread. The select-key test feeds raw key events
 * through the emulator's DisplayAccess, and handled waits until the event queue has run past them.
 * The app is shared, so each new search replaces the resultsList object.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.MapCanvas2;
import unnamed.Place;

public class FindTest {
	static ZalveNexMain app;

	@BeforeClass
	public static void start() throws Exception {
		app = Phone.start();
		Phone.toGrid(app);
	}

	@Test
	public void findListsTheRepliedPlacesAndZoomsToTheChosenOne() throws Exception {
		find("sushi", "New York");
		Phone.waitFor("the results", () -> app.display.getCurrent() == app.resultsList && !loading());
		assertTrue(app.resultsList.size() > 1);
		// Row 1 of resultsList and element 1 of mapPoints must name the same place.
		Place second = (Place) app.mapCanvas.mapPoints.elementAt(1);
		assertEquals(app.resultsList.getString(1), second.name);
		assertTrue(second.name.toLowerCase().contains("sushi"));
		// point attributes by position: lat then lng
		assertEquals(40.7, second.lat, 0.3);
		assertEquals(-74.0, second.lon, 0.3);
		assertTrue(second.address.contains("NY"));
		assertNotNull(second.phone);

		app.resultsList.setSelectedIndex(1, true);
		app.commandAction(List.SELECT_COMMAND, app.resultsList);
		// SELECT_COMMAND on a row pans to that place; the centre has to come within 0.001 degrees
		// of it.
		Phone.waitFor("the map on the result", () -> Math.abs(app.mapCanvas.getCenterLat() - second.lat) < 0.001
				&& Math.abs(app.mapCanvas.getCenterLon() - second.lon) < 0.001);
	}

	/** The list takes the select key's press; its release, on the map, opens no place, and the older search's selection is gone */
	@Test
	public void aResultChosenWithTheSelectKeyShowsTheMapWithNoOlderSelection() throws Exception {
		// The grid is hidden so that the tap below lands on the map rather than on a grid cell.
		app.mapCanvas.showGrid(false);
		find("coffee", "New York");
		Phone.waitFor("the results", () -> app.display.getCurrent() == app.resultsList && !loading());
		List coffee = app.resultsList;
		app.commandAction(List.SELECT_COMMAND, coffee);
		Phone.waitForPan(); // the move to the first result
		MapCanvas2.instance.pointerPressed(app.mapCanvas.getWidth() / 2, app.mapCanvas.getHeight() / 2); // a tap selects it
		assertNotNull(app.mapCanvas.selectedPoint);
		find("sushi", "New York");
		// A different List object shows that the second search has replaced the coffee results.
		Phone.waitFor("the new results", () -> app.resultsList != coffee && app.display.getCurrent() == app.resultsList && !loading());
		Place chosen = (Place) app.mapCanvas.mapPoints.elementAt(1);

		DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
		int fire = MapCanvas2.instance.getKeyCode(Canvas.FIRE);
		app.resultsList.setSelectedIndex(1, true);
		// The press arrives while the list is current and switches to the map; the release then
		// arrives at the map.
		keys.keyPressed(fire);
		Phone.waitFor("the map", () -> app.display.getCurrent() == app.mapCanvas.getCanvas());
		keys.keyReleased(fire);
		// Waiting on the event queue makes sure the release has been processed before checking
		// that no place screen opened.
		handled();
		assertSame(app.mapCanvas.getCanvas(), app.display.getCurrent());
		Phone.waitFor("the map on the result", () -> Math.abs(app.mapCanvas.getCenterLat() - chosen.lat) < 0.001);
		// The older search's selection must either be cleared or be one of the current points.
		assertTrue(app.mapCanvas.selectedPoint == null || app.mapCanvas.mapPoints.contains(app.mapCanvas.selectedPoint));

		// The grid's Map cell takes the press too: with the result selected, the release opens it no more
		MapCanvas2.instance.pointerPressed(app.mapCanvas.getWidth() / 2, app.mapCanvas.getHeight() / 2);
		assertSame(chosen, app.mapCanvas.selectedPoint);
		app.mapCanvas.showGrid(true);
		keys.keyPressed(fire);
		keys.keyReleased(fire);
		handled();
		assertSame(app.mapCanvas.getCanvas(), app.display.getCurrent());
		assertFalse(app.mapCanvas.active);
	}

	/** The key events given so far handled, then a screen they put up */
	static void handled() throws Exception {
		// Two round trips through callSerially: the first runs after the queued key events, and
		// the second after anything those events scheduled, such as a new screen.
		for (int i = 0; i < 2; i++) {
			// A one-element array, so the lambda can set the flag.
			boolean[] handled = { false };
			app.display.callSerially(() -> handled[0] = true);
			Phone.waitFor("the events handled", () -> handled[0]);
		}
	}

	@Test
	public void anErrorReplyIsShownAndPreviousRequestsRefillTheForm() throws Exception {
		find("zebra crossing", "Paris");
		// The error alert must quote the query.
		Phone.waitFor("the error", () -> app.display.getCurrent() instanceof Alert
				&& ((Alert) app.display.getCurrent()).getString().contains("zebra"));

		app.showFind();
		ChoiceGroup previousReq = (ChoiceGroup) app.findForm.get(1);
		ChoiceGroup previousPlaces = (ChoiceGroup) app.findForm.get(3);
		assertEquals("zebra crossing", previousReq.getString(0));
		assertEquals("Paris", previousPlaces.getString(0));
		((TextField) app.findForm.get(0)).setString("");
		((TextField) app.findForm.get(2)).setString("");
		// Calling itemStateChanged by hand copies each history choice back into its emptied text
		// field.
		app.itemStateChanged(previousReq);
		app.itemStateChanged(previousPlaces);
		assertEquals("zebra crossing", ((TextField) app.findForm.get(0)).getString());
		assertEquals("Paris", ((TextField) app.findForm.get(2)).getString());
	}

	/** A reply is still being read */
	static boolean loading() {
		// Scans every live thread's stack for an HttpLoader frame, so it is true while any request
		// is still in flight.
		return Thread.getAllStackTraces().values().stream()
				.anyMatch(stack -> java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("unnamed.HttpLoader")));
	}

	static void find(String what, String where) throws Exception {
		app.showFind();
		((TextField) app.findForm.get(0)).setString(what);
		((TextField) app.findForm.get(2)).setString(where);
		// Field 0 is what to find and field 2 is where; items 1 and 3 hold previous entries.
		app.commandAction(app.okCommand, app.findForm);
	}
}
