/*
 * Drives the running MIDlet's places through its own commands: adding through the place form,
 * editing, deleting, selecting and showing on the map. Each result is checked twice, in the
 * in-memory places vector and in the record store read back with Place.parse, as the program reads
 * it at start. All tests share one app, started once and moved to the grid menu. The app and its
 * store outlive each test, so places added in one test stay for the others, and the checks use
 * contains rather than exact lists.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Place;

public class PlacesTest {
	/**
	 * The one MIDlet of the JVM, since Phone.start hands back the same singleton each time.
	 */
	static ZalveNexMain app;

	@BeforeClass
	public static void start() throws Exception {
		app = Phone.start();
		// Commands below are sent with the grid menu's canvas as their source, so it has to be the
		// current screen first.
		Phone.toGrid(app);
	}

	@Test
	public void seededPlacesThenAddEditDeleteRoundTripThroughRms() throws Exception {
		// The seeded places must already be stored before any test adds its own; containsAll lets
		// later additions pass.
		assertTrue(stored().containsAll(java.util.Arrays.asList("San Francisco", "World View", "Paris", "SatueOfLiberty")));

		app.commandAction(app.addPlaceCommand, app.mapCanvas.getCanvas());
		// The form's fields are addressed by index: 0 for the name, 4 for the longitude, 5 for the
		// latitude.
		fill(app.placeForm, "Louvre", "2.3376", "48.8606");
		app.commandAction(app.okCommand, app.placeForm);
		assertTrue(stored().contains("Louvre"));

		edit("Louvre", "Musee du Louvre");
		assertFalse(stored().contains("Louvre"));
		assertTrue(stored().contains("Musee du Louvre"));
		// An edit replaces the place rather than adding a second one, so exactly one entry carries
		// the new name.
		assertEquals(1, names().stream().filter("Musee du Louvre"::equals).count());

		app.showPlaces();
		select("Musee du Louvre");
		// deleteCommand acts on whichever row of placesList is selected.
		app.commandAction(app.deleteCommand, app.placesList);
		assertFalse(stored().contains("Musee du Louvre"));
		assertFalse(names().contains("Musee du Louvre"));
	}

	@Test
	public void deleteKeepsLongerNamesAndAddAfterEditAddsAnotherPlace() throws Exception {
		app.addPlace(new Place("Pier", -122.41f, 37.81f, 15, false));
		app.addPlace(new Place("Pier 39", -122.41f, 37.808f, 15, false));
		// "Pier" is a prefix of "Pier 39"; removing it must drop only the record whose name
		// matches exactly.
		app.removePlace("Pier");
		assertFalse(stored().contains("Pier"));
		assertTrue(stored().contains("Pier 39"));

		app.showPlaces();
		select("Pier 39");
		app.commandAction(app.editCommand, app.placesList);
		// Edit then Back leaves the form unsaved; the Add that follows must create a new place and
		// not overwrite the one that was being edited.
		app.commandAction(app.backCommand, app.placeForm);
		app.commandAction(app.addPlaceCommand, app.placesList);
		fill(app.placeForm, "Wharf", "-122.417", "37.808");
		app.commandAction(app.okCommand, app.placeForm);
		assertTrue(stored().containsAll(java.util.Arrays.asList("Pier 39", "Wharf")));
	}

	@Test
	public void selectCentresTheMapShowOnMapTargetsItAndAnEmptyNameOnlyWarns() throws Exception {
		// Saving the first entry unchanged moves it to the end of places while the list stays as shown.
		app.showPlaces();
		app.placesList.setSelectedIndex(0, true);
		app.commandAction(app.editCommand, app.placesList);
		app.commandAction(app.okCommand, app.placeForm);
		app.placesList.setSelectedIndex(1, true);
		app.commandAction(app.showOnMapCommand, app.placesList);
		// After that save the list and places differ in order, so row 1's text is looked up by
		// name, and the map's target must be that very Place object.
		assertSame(app.findPlaceByName(app.placesList.getString(1)), app.mapCanvas.targetPoint);

		app.showPlaces();
		select("Paris");
		app.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, app.placesList);
		// Polled because the centre reaches Paris over time rather than at once; 0.001 degrees is
		// the tolerance.
		Phone.waitFor("the map centred on Paris", () -> Math.abs(app.mapCanvas.getCenterLon() - 2.32554f) < 0.001f
				&& Math.abs(app.mapCanvas.getCenterLat() - 48.863953f) < 0.001f);
		assertEquals(15, app.mapCanvas.getZoom());

		int before = stored().size();
		app.commandAction(app.addPlaceCommand, app.mapCanvas.getCanvas());
		// OK on a form whose name was never filled shows an Alert titled Warning and stores
		// nothing; the record count before and after must match.
		app.commandAction(app.okCommand, app.placeForm);
		Phone.waitFor("the warning", () -> app.display.getCurrent() instanceof Alert);
		assertEquals("Warning", ((Alert) app.display.getCurrent()).getTitle());
		assertEquals(before, stored().size());
	}

	@Test
	public void addPlaceAtTheFirstStartPositionNearZero() throws Exception {
		app.mapCanvas.gotoLonLatZoom(0, 0, 2);
		// The test waits until |lon| + |lat| < 0.001, so the map sits at 0,0 before the form
		// opens.
		Phone.waitFor("the map at 0,0", () -> Math.abs(app.mapCanvas.getCenterLon()) + Math.abs(app.mapCanvas.getCenterLat()) < 0.001f);
		app.commandAction(app.addPlaceCommand, app.mapCanvas.getCanvas());
		((TextField) app.placeForm.get(0)).setString("Null Island");
		app.commandAction(app.okCommand, app.placeForm);
		assertTrue(stored().contains("Null Island"));
	}

	static void edit(String name, String newName) {
		app.showPlaces();
		select(name);
		// The place form opens on the row that select chose; only the name field is changed before
		// OK.
		app.commandAction(app.editCommand, app.placesList);
		((TextField) app.placeForm.get(0)).setString(newName);
		app.commandAction(app.okCommand, app.placeForm);
	}

	static void fill(Form form, String name, String lon, String lat) {
		((TextField) form.get(0)).setString(name);
		((TextField) form.get(4)).setString(lon);
		((TextField) form.get(5)).setString(lat);
	}

	static void select(String name) {
		// Every row whose text equals the name is selected in turn, so with duplicates the last
		// one wins; with no match the previous selection stays and later commands act on it.
		for (int i = 0; i < app.placesList.size(); i++) {
			if (app.placesList.getString(i).equals(name)) {
				app.placesList.setSelectedIndex(i, true);
			}
		}
	}

	static List<String> names() {
		List<String> names = new ArrayList<>();
		// Reads the in-memory vector, not the store; stored() below gives the other side.
		for (int i = 0; i < app.places.size(); i++) {
			names.add(((Place) app.places.elementAt(i)).name);
		}
		return names;
	}

	/** The names in the store "MiniGoogleSaved", read back as the program reads them at start */
	static List<String> stored() throws Exception {
		List<String> names = new ArrayList<>();
		// No filter, no comparator and no tracking of later changes: every record once, in an
		// unspecified order.
		RecordEnumeration en = app.placesStore.enumerateRecords(null, null, false);
		while (en.hasNextElement()) {
			// Each record's bytes become a String with the platform's default charset before
			// parsing.
			names.add(Place.parse(new String(en.nextRecord())).name);
		}
		return names;
	}
}
