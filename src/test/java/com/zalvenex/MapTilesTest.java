package com.zalvenex;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.CachedTile;

public class MapTilesTest {
	/** The map cell of the grid shows the map: its tiles come from the batch tile server and are drawn */
	@Test
	public void theMapShowsTilesAnsweredByTheTileServer() throws Exception {
		ZalveNexMain app = Phone.start();
		Phone.showMap(app);

		Image screen = Image.createImage(app.mapCanvas.getWidth2(), app.mapCanvas.getHeight2());
		CachedTile[] tile = new CachedTile[1];
		Phone.waitFor("a tile", () -> {
			app.mapCanvas.paint(screen.getGraphics());
			for (int i = 0; i < CachedTile.memoryCache.size(); i++) {
				CachedTile t = (CachedTile) CachedTile.memoryCache.elementAt(i);
				if (t.image != null) {
					tile[0] = t;
				}
			}
			return tile[0] != null;
		});
		// The tile's own background (its most common colour) covers much of the painted map
		Image image = tile[0].image;
		int[] tilePixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(tilePixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		java.util.Map<Integer, Integer> counts = new java.util.HashMap<>();
		for (int p : tilePixels) {
			counts.merge(p, 1, Integer::sum);
		}
		int[] background = { java.util.Collections.max(counts.entrySet(), java.util.Map.Entry.comparingByValue()).getKey() };
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		app.mapCanvas.paint(screen.getGraphics());
		screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		int count = 0;
		for (int p : pixels) {
			count += p == background[0] ? 1 : 0;
		}
		assertTrue("tile pixels on the map: " + count, count > pixels.length / 4);
	}
}
