package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import stubs.server.TileService;
import stubs.server.WebServer;
import unnamed.CachedTile;
import unnamed.ImageCache;

public class MapTilesTest {
	/** The map cell of the grid shows the map: its tiles come from the batch tile server and are drawn */
	@Test
	public void theMapShowsTilesAnsweredByTheTileServer() throws Exception {
		ZalveNexMain app = Phone.start();
		// The batch tile server's first answer fails: its tiles are asked for again
		Phone.web.register("mob.mapproxy.example/mob/fetcher2.php", ex -> {
			TileService.register(Phone.web);
			WebServer.reply(ex, 500, "text/plain", "busy");
		});
		Phone.showMap(app);

		Image screen = Image.createImage(app.mapCanvas.getWidth(), app.mapCanvas.getHeight());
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
		// The most frequent pixel value in the tile is taken as its background.
		int[] background = { java.util.Collections.max(counts.entrySet(), java.util.Map.Entry.comparingByValue()).getKey() };
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		// The tiles asked for again after the failed answer come in one by one
		Phone.waitFor("tile pixels on a quarter of the map", () -> {
			app.mapCanvas.paint(screen.getGraphics());
			screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
			int count = 0;
			for (int p : pixels) {
				count += p == background[0] ? 1 : 0;
			}
			// More than a quarter of the screen's pixels must match that background.
			return count > pixels.length / 4;
		});

		// A tile whose download breaks off waits to be fetched again
		java.net.ServerSocket server = new java.net.ServerSocket(0);
		new Thread(() -> {
			try (java.net.Socket s = server.accept()) {
				java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
				// Reads the request's header lines up to the blank line that ends them.
				while (in.readLine().length() > 0) {
				}
				// Announces a chunk of 0x100 = 256 bytes but sends only four. Closing the socket
				// then breaks off the body.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n\u0089PNG".getBytes("ISO-8859-1"));
			} catch (java.io.IOException e) {
			}
		}).start();
		CachedTile cut = new CachedTile(0, 0, 17, null, 256);
		cut.url = "http://127.0.0.1:" + server.getLocalPort() + "/";
		cut.fetchFromNetwork();
		server.close();
		// The interrupted tile is left in state 1, waiting to be fetched again.
		assertEquals(1, cut.state);

		// An image evicted from the image cache is fetched again
		String url = "http://r0.ortho.tiles.virtualearth.net/tiles/r0.png";
		ImageCache.evict(ImageCache.load(url));
		assertFalse(ImageCache.cache.containsKey(url));
	}
}
