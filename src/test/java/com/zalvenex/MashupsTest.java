/*
 * Opening entries of the second grid cell's list installs tile sources on the map, and each
 * source's format fills its URL template from tile column, row, zoom and tile size. The list's
 * first entry gives a valid overlay, and the second replaces it with a provider that starts
 * invalid.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MapScreen;
import unnamed.TextProvider;

public class MashupsTest {
	@Test
	public void anOverlayOrTileProviderWidgetExpandsItsUrlTemplateForEachTile() throws Exception {
		ZalveNexMain app = MyMapsTest.gridMenu();
		// Cell 1 with five entries; gridMenu passes the start-up alert only on its first call in
		// the JVM.
		MapScreen screen = MyMapsTest.openList(app, 1, 5);

		screen.openPlace(0, true);
		TextProvider overlay = app.getMap().getOverlaySource();
		assertEquals("OpenStreetMap overlay", overlay.getText());
		assertTrue(overlay.isValid());
		assertEquals("http://tile.openstreetmap.org/2/2/1.png", overlay.format(2, 1, 15, 256));

		// A provider takes the base layer's place: it is added disabled, and its !quad! becomes the quad key
		screen.openPlace(1, true);
		TextProvider provider = app.getMap().getOverlaySource();
		assertFalse(provider.isValid());
		// Tile column 3, row 0 gives the "11" after "r".
		assertEquals("http://r0.ortho.tiles.virtualearth.net/tiles/r11.png?g=45", provider.format(3, 0, 15, 256));
	}
}
