package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import stubs.server.WebServer;
import unnamed.CachedTile;

public class TileCacheTest {
	/** With RMS caching on, tiles come back from the record store after a restart while the network is disabled */
	@Test
	public void aRestartShowsCachedTilesWithTheNetworkDisabled() throws Exception {
		// useRMS takes effect only if this is the JVM's first start, as later starts ignore added
		// lines.
		ZalveNexMain app = Phone.start("useRMS: true\n");
		Phone.showMap(app);
		Image screen = Image.createImage(app.mapCanvas.getWidth(), app.mapCanvas.getHeight());
		Phone.waitFor("the map's tiles kept in the record store", () -> {
			app.mapCanvas.paint(screen.getGraphics());
			// Every tile in memory must have an image and a record id; -1 means not kept in the
			// store.
			return tiles(t -> t.image == null || t.recordId == -1) == 0;
		});

		// Map Settings: disable network; from now on the tile servers count what reaches them
		app.showMapSettings();
		((ChoiceGroup) app.mapSettingsForm.get(0)).setSelectedIndex(4, true);
		app.mapSettingsApplied();
		// An array so the handler lambda can count.
		int[] requests = new int[1];
		for (String route : new String[] { "mob.mapproxy.example/mob/fetcher2.php", "r0.ortho.tiles.virtualearth.net/tiles/" }) {
			Phone.web.register(route, ex -> {
				requests[0]++;
				// Any request that got through would fail and be counted.
				WebServer.reply(ex, 500, "text/plain", "offline");
			});
		}

		// The loader's start: the record store's tiles wait in memory for the map to ask for them
		CachedTile.memoryCache.removeAllElements();
		CachedTile.initRecordStore();
		Phone.waitFor("tiles read back from the record store", () -> {
			app.mapCanvas.paint(screen.getGraphics());
			return tiles(t -> t.image != null && t.state == 3) > 0;
		});
		// Elsewhere, the tiles that are not kept stay unloaded, and none is asked for
		app.mapCanvas.gotoLonLat(-120, -40);
		Phone.waitFor("tiles given up offline", () -> {
			app.mapCanvas.paint(screen.getGraphics());
			return tiles(t -> t.state == 4) > 0;
		});
		// No tile request reached either server while offline.
		assertEquals(0, requests[0]);
		assertTrue(CachedTile.blocked);

		// Without the map proxy only the screen's share of the tiles stays in memory: the others give
		// their records to the free list, for the next tiles kept
		int free = CachedTile.freeRecords.size();
		app.mapCanvas.setHighQuality(false);
		Phone.waitFor("the records of the tiles let go freed", () -> CachedTile.freeRecords.size() > free);
	}

	private static int tiles(java.util.function.Predicate<CachedTile> which) {
		int count = 0;
		for (int i = 0; i < CachedTile.memoryCache.size(); i++) {
			count += which.test((CachedTile) CachedTile.memoryCache.elementAt(i)) ? 1 : 0;
		}
		return count;
	}
}
