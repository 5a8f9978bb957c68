package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CachedTile;

/** The list behind the soft-key menu's Help entry (menuList) and what its entries do. */
public class MenuListTest {
	static ZalveNexMain app;

	@BeforeClass
	public static void start() throws Exception {
		app = Phone.start();
		Phone.toGrid(app);
	}

	/** Opens the list from the soft-key menu and selects one entry. */
	static void select(int entry) throws Exception {
		// The help command opens menuList. select then waits for that list before choosing the
		// entry.
		app.commandAction(app.helpCommand, app.mapCanvas.getCanvas());
		Phone.waitFor("the menu list", () -> app.display.getCurrent() == app.menuList);
		app.menuList.setSelectedIndex(entry, true);
		app.commandAction(List.SELECT_COMMAND, app.menuList);
	}

	@Test
	public void goToCoordinatesMovesTheMap() throws Exception {
		// Entry 2 is Go to coordinates.
		select(2);
		Phone.waitFor("the coordinates form", () -> app.display.getCurrent() == app.coordsForm);
		((TextField) app.coordsForm.get(0)).setString("2.3255");
		((TextField) app.coordsForm.get(1)).setString("48.864");
		((Gauge) app.coordsForm.get(2)).setValue(12);
		// OK applies the lon, lat and zoom from form items 0 to 2.
		app.commandAction(app.okCommand, app.coordsForm);

		assertEquals(2.3255, app.mapCanvas.getCenterLon(), 0.001);
		assertEquals(48.864, app.mapCanvas.getCenterLat(), 0.001);
		assertEquals(12, app.mapCanvas.getZoom());
		Phone.waitFor("the map", () -> app.display.getCurrent() == app.mapCanvas.getCanvas());
	}

	@Test
	public void aTargetFarAwayGetsItsArrow() throws Exception {
		app.mapCanvas.gotoLonLatZoom(2.35f, 48.85f, 15);
		// Entry 3 adds a target at the current centre, Paris. The map then moves to San Francisco,
		// so the target is far off the screen.
		select(3); // add a target here
		app.mapCanvas.gotoLonLatZoom(-122.4f, 37.8f, 15);
		Image screen = Image.createImage(app.mapCanvas.getWidth(), app.mapCanvas.getHeight());
		app.mapCanvas.drawDirection(screen.getGraphics());
		int[] rgb = new int[screen.getWidth() * screen.getHeight()];
		screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		// Alpha is masked off, so only the pure blue RGB value is matched.
		assertTrue("a blue arrow", Arrays.stream(rgb).anyMatch(p -> (p & 0xFFFFFF) == 0x0000FF));
	}

	@Test
	public void clearTileCacheEmptiesTheTileStore() throws Exception {
		// This is a static flag, so it stays on for later tests in this JVM.
		CachedTile.rmsEnabled = true; // Map Settings: "Cache maps in phone memory"
		keepOneTile();

		select(6);
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores returns null when no store exists, and that also counts as cleared.
		assertFalse(stores != null && Arrays.asList(stores).contains("CacheRMS"));
		// The next tile loaded is kept at once, in a new store
		assertTrue(keepOneTile().recordId != -1);
	}

	/** A tile loaded as the loader does, kept in the record store */
	static CachedTile keepOneTile() {
		CachedTile tile = new CachedTile(1, 2, 3, null, 64);
		// Reading the image data is what writes the tile to the record store and sets recordId.
		tile.readImageData(MenuListTest.class.getResourceAsStream("/wait.png"), 0);
		return tile;
	}
}
