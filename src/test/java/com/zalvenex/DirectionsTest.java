/*
 * Exercises directions in one shared MIDlet left on the grid: route fills the directions form and
 * presses OK, and each test waits until a new DirectionsForm is current and no HttpLoader is still
 * reading. The drawn route is checked against the map projection, the polyline decoder against
 * three known points, and name resolution through checkWellKnowLocations. Because tests share the
 * app, one test's routes become another's previous ends, so routeFromPlace and selectedPoint are
 * set explicitly where a test depends on them.
 */
package com.zalvenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DirectionsForm;
import unnamed.GpsTrack;
import unnamed.MapCanvas;
import unnamed.PixelBuffer;
import unnamed.Place;
import unnamed.RouteSegment;

public class DirectionsTest {
	static ZalveNexMain app;

	@BeforeClass
	public static void start() throws Exception {
		app = Phone.start();
		Phone.toGrid(app);
	}

	@Test
	public void aRouteFromAPlaceIsDrawnFromItsPolylineAndItsStepsListedAgainUnderRoutes() throws Exception {
		DirectionsForm old = app.directionsScreen;
		route("Paris", "Tour Eiffel");
		// A new DirectionsForm object marks a finished request; comparing it with old keeps the
		// previous screen from satisfying the wait.
		Phone.waitFor("the steps", () -> app.directionsScreen != old && app.display.getCurrent() == app.directionsScreen && !FindTest.loading());

		// Segment pixels are stored as y,x pairs, so indexes 0 and 1 are the start's y and x,
		// which must lie within 4 pixels of Paris.
		PixelBuffer line = (PixelBuffer) app.mapCanvas.segments.elementAt(0);
		Place paris = app.findPlaceByName("Paris");
		assertEquals(MapCanvas.latToY(paris.lat), line.pixels[0], 4);
		assertEquals(MapCanvas.lonToX(paris.lon), line.pixels[1], 4);
		// drawn: the line belongs to the track the map shows
		GpsTrack shown = null;
		// If several tracks are on the map the last one wins; the assertion then requires its
		// lines to be the same Vector object the map draws.
		for (int i = 0; i < GpsTrack.tracks.size(); i++) {
			if (app.mapCanvas.containsTrack((GpsTrack) GpsTrack.tracks.elementAt(i))) {
				shown = (GpsTrack) GpsTrack.tracks.elementAt(i);
			}
		}
		assertSame(shown.getTrackLines(), app.mapCanvas.segments);

		// The first map point is the route's start marker, named source, and it must carry a
		// description.
		Place source = (Place) app.mapCanvas.mapPoints.elementAt(0);
		assertEquals("source", source.name);
		assertTrue(source.description.length() > 0);
		int steps = app.directionsScreen.items.size();
		assertTrue(steps > 1);
		RouteSegment last = (RouteSegment) app.directionsScreen.items.lastElement();
		// pointIndex counts points, so that point's y is at pixels[pointIndex * 2]; the last step
		// must fall on the drawn polyline.
		assertEquals(MapCanvas.latToY(last.lat), line.pixels[last.pointIndex * 2], 4);
		assertTrue(((RouteSegment) app.directionsScreen.items.elementAt(0)).meters > 0);

		// A null command on the directions screen returns to the map.
		app.directionsScreen.commandAction(null, app.directionsScreen);
		Phone.waitFor("the map", () -> app.display.getCurrent() == app.mapCanvas.getCanvas());
		// routesCommand must show the same number of steps again.
		app.commandAction(app.routesCommand, app.mapCanvas.getCanvas());
		Phone.waitFor("the steps again", () -> app.display.getCurrent() == app.directionsScreen);
		assertEquals(steps, app.directionsScreen.items.size());
	}

	@Test
	public void decodePolylineGivesLatAsYAndLonAsX() {
		// the format's own example: (38.5,-120.2) (40.7,-120.95) (43.252,-126.453)
		int[] pixels = ZalveNexMain.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		int[] expected = { MapCanvas.latToY(38.5f), MapCanvas.lonToX(-120.2f), MapCanvas.latToY(40.7f),
				MapCanvas.lonToX(-120.95f), MapCanvas.latToY(43.252f), MapCanvas.lonToX(-126.453f) };
		assertEquals(expected.length, pixels.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], pixels[i], 4);
		}
	}

	@Test
	public void routeFromAPlaceStartsAtItsNameAndHereAndPlaceNamesBecomeLatLon() {
		app.showPlaces();
		// Selects the Paris row by its label so that routeFromCommand acts on it.
		for (int i = 0; i < app.placesList.size(); i++) {
			if (app.placesList.getString(i).equals("Paris")) {
				app.placesList.setSelectedIndex(i, true);
			}
		}
		app.commandAction(app.routeFromCommand, app.placesList);
		assertEquals("Paris", ((TextField) app.directionsForm.get(0)).getString());

		// here resolves to the map centre as lat,lon, a known place name resolves to its
		// coordinates, and other text passes through unchanged as an address.
		assertEquals(app.mapCanvas.getCenterLat() + "," + app.mapCanvas.getCenterLon(), app.checkWellKnowLocations("here"));
		Place paris = app.findPlaceByName("Paris");
		assertEquals(paris.lat + "," + paris.lon, app.checkWellKnowLocations("Paris"));
		assertEquals("1 Market St", app.checkWellKnowLocations("1 Market St"));
	}

	@Test
	public void previousEndsAreKeptAfterHereAndHomeAndChoosingOneFillsTheDirectionsForm() throws Exception {
		// The find form is opened only to read its where field, which must stay unchanged when a
		// directions history entry is chosen.
		app.showFind();
		TextField where = (TextField) app.findForm.get(2);
		DirectionsForm old = app.directionsScreen;
		route("San Francisco", "500 California St,San Francisco");
		Phone.waitFor("the steps", () -> app.directionsScreen != old && app.display.getCurrent() == app.directionsScreen && !FindTest.loading());

		app.commandAction(app.directionsCommand, app.mapCanvas.getCanvas());
		ChoiceGroup from = (ChoiceGroup) app.directionsForm.get(1);
		ChoiceGroup to = (ChoiceGroup) app.directionsForm.get(3);
		// Each choice group starts with its fixed entry, which ends in a space, followed by the
		// ends used before, here the route just made.
		assertArrayEquals(new String[] { "here ", "San Francisco" }, new String[] { from.getString(0), from.getString(1) });
		assertArrayEquals(new String[] { "home ", "500 California St,San Francisco" }, new String[] { to.getString(0), to.getString(1) });

		String whereBefore = where.getString();
		to.setSelectedIndex(1, true);
		// Called by hand because a programmatic setSelectedIndex does not notify the item
		// listener; it copies the chosen end into field 2.
		app.itemStateChanged(to);
		assertEquals("500 California St,San Francisco", ((TextField) app.directionsForm.get(2)).getString());
		assertEquals(whereBefore, where.getString());
	}

	@Test
	public void routeToAPlaceKeepsItsNameOverTheSelectedPointWhoseAddressServesOnlyOnceThePickIsUsed() throws Exception {
		Place pier = new Place(-122.41f, 37.81f);
		pier.address = "Pier 39";
		app.mapCanvas.selectedPoint = pier;
		// Cleared so that no start left by an earlier test fills the form.
		app.routeFromPlace = null;
		app.showPlaces();
		for (int i = 0; i < app.placesList.size(); i++) {
			if (app.placesList.getString(i).equals("Paris")) {
				app.placesList.setSelectedIndex(i, true);
			}
		}
		app.commandAction(app.routeToCommand, app.placesList);
		assertEquals("Paris", ((TextField) app.directionsForm.get(2)).getString());

		DirectionsForm old = app.directionsScreen;
		app.commandAction(app.okCommand, app.directionsForm);
		Phone.waitFor("the steps", () -> app.directionsScreen != old && app.display.getCurrent() == app.directionsScreen && !FindTest.loading());
		// Once the route has been used, setting the same pick again puts its address into the
		// destination field.
		app.mapCanvas.selectedPoint = pier;
		app.commandAction(app.directionsCommand, app.mapCanvas.getCanvas());
		assertEquals("Pier 39", ((TextField) app.directionsForm.get(2)).getString());
	}

	/**
	 * Field 0 is the start and field 2 the destination; fields 1 and 3 are the history choice
	 * groups.
	 */
	static void route(String from, String to) {
		app.commandAction(app.directionsCommand, app.mapCanvas.getCanvas());
		((TextField) app.directionsForm.get(0)).setString(from);
		((TextField) app.directionsForm.get(2)).setString(to);
		app.commandAction(app.okCommand, app.directionsForm);
	}
}
