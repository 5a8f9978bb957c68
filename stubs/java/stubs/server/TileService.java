/*
 * Part of the stand-in web server (see WebServer): the tile servers and image proxies: each tile is drawn from its own x/y/zoom.
 */
package stubs.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

public class TileService {
	private static WebServer server;

	public static void register(WebServer web) {
		server = web;
		// Single tiles, one route per source: x, y and zoom are read back from each source's own URL scheme
		// and shown as the usual z/x/y (x to the east, y to the south, z the number of levels below the world tile).
		web.register("r0.ortho.tiles.virtualearth.net/tiles/", ex -> quadTile(ex, "MS map", "0123", false));
		web.register("h0.ortho.tiles.virtualearth.net/tiles/", ex -> quadTile(ex, "MS sat", "0123", false));
		web.register("kh.google.com/kh", ex -> quadTile(ex, "G sat", "qrts", true));
		web.register("mt.google.com/mt", ex -> {
			// zoom counts levels up from the most detailed one (17)
			Map<String, String> q = WebServer.query(ex);
			png(ex, tile("G map", num(q, "x"), num(q, "y"), 17 - num(q, "zoom")));
		});
		web.register("tile.openstreetmap.org/", ex -> {
			String[] zxy = ex.getRequestURI().getPath().replace(".png", "").split("/");
			png(ex, tile("OSM", Integer.parseInt(zxy[2]), Integer.parseInt(zxy[3]), Integer.parseInt(zxy[1])));
		});
		web.register("png.maps.yimg.com/png", ex -> yahooTile(ex, "Y map"));
		web.register("aerial.maps.yimg.com/tile", ex -> yahooTile(ex, "Y sat"));

		// The converter: a tile (or any image) as PNG, or the sizex x sizey part of it at offx, offy
		web.register("mapproxy.example/convert.php", ex -> {
			Map<String, String> q = WebServer.query(ex);
			BufferedImage image = fetch(q.get("url"));
			if (q.containsKey("sizex")) {
				image = crop(image, num(q, "offx"), num(q, "offy"), num(q, "sizex"), num(q, "sizey"));
			}
			png(ex, image);
		});
		// Batch: nbReq=N, req{i}=in|out|offX|offY|sizeX|sizeY|tileIndex, tile{k}=url; the reply gives per
		// request in order a short status, an int size and that many bytes of PNG.
		web.register("mob.mapproxy.example/mob/fetcher2.php", ex -> {
			Map<String, String> form = WebServer.params(new String(WebServer.body(ex), "UTF-8"));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			int count = num(form, "nbReq");
			Map<String, BufferedImage> tiles = new HashMap<>();
			for (int i = 0; i < count; i++) {
				try {
					String[] req = form.get("req" + i).split("\\|");
					BufferedImage image = tiles.computeIfAbsent(req[6], k -> fetch(form.get("tile" + k)));
					byte[] data = encode(crop(image, Integer.parseInt(req[2]), Integer.parseInt(req[3]),
							Integer.parseInt(req[4]), Integer.parseInt(req[5])));
					out.writeShort(200);
					out.writeInt(data.length);
					out.write(data);
				} catch (Exception e) {
					System.out.println("[tiles] request " + i + " failed: " + e);
					out.writeShort(404);
					out.writeInt(0);
				}
			}
			WebServer.reply(ex, 200, "application/octet-stream", bytes.toByteArray());
		});
		// Image scaling: the image at url, to width destWidth or sizex, or down to height maxHeight
		web.register("imgproxy.example/mob/img.php", TileService::scaled);
		web.register("img.example/mob/img.php", TileService::scaled);
	}

	private static int num(Map<String, String> params, String name) {
		return Integer.parseInt(params.get(name).trim());
	}

	/**
	 * Quadkey tiles (in the file name, or in the t parameter): after a one-letter prefix, one digit per level
	 * for the top-left, top-right, bottom-left or bottom-right quarter
	 */
	private static void quadTile(HttpExchange ex, String source, String digits, boolean inQuery) throws IOException {
		String key = ex.getRequestURI().getPath();
		if (inQuery) {
			key = WebServer.query(ex).get("t");
		} else {
			key = key.substring(key.lastIndexOf('/') + 1);
			key = key.substring(0, key.indexOf('.'));
		}
		int x = 0, y = 0;
		for (int i = 1; i < key.length(); i++) {
			int d = digits.indexOf(key.charAt(i));
			x = x * 2 + (d & 1);
			y = y * 2 + (d >> 1);
		}
		png(ex, tile(source, x, y, key.length() - 1));
	}

	/** Yahoo: z is the zoom counted up from the most detailed level plus one, y counts from the middle row up */
	private static void yahooTile(HttpExchange ex, String source) throws IOException {
		Map<String, String> q = WebServer.query(ex);
		int z = 18 - num(q, "z");
		png(ex, tile(source, num(q, "x"), (1 << z >> 1) - 1 - num(q, "y"), z));
	}

	private static void scaled(HttpExchange ex) throws IOException {
		Map<String, String> q = WebServer.query(ex);
		BufferedImage image = fetch(q.get("url"));
		int w = image.getWidth(), h = image.getHeight();
		if (q.containsKey("destWidth") || q.containsKey("sizex")) {
			int width = num(q, q.containsKey("destWidth") ? "destWidth" : "sizex");
			h = Math.max(1, h * width / w);
			w = width;
		} else if (q.containsKey("maxHeight") && h > num(q, "maxHeight")) {
			w = Math.max(1, w * num(q, "maxHeight") / h);
			h = num(q, "maxHeight");
		}
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		png(ex, out);
	}

	/**
	 * The image at url, asked of this same server (as the proxy it is), so that the other services' routes
	 * answer for their own images; anything else gets a plain image.
	 */
	private static BufferedImage fetch(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url)
					.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
			if (c.getResponseCode() == 200) {
				try (InputStream in = c.getInputStream()) {
					BufferedImage image = ImageIO.read(in);
					if (image != null) {
						return image;
					}
				}
			}
		} catch (Exception e) {
			System.out.println("[tiles] " + url + ": " + e);
		}
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xC0C0C0));
		g.fillRect(0, 0, 64, 64);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, 63, 63);
		g.drawLine(0, 0, 63, 63);
		g.drawLine(0, 63, 63, 0);
		g.dispose();
		return image;
	}

	/** A 256-pixel tile: the source's colour, a grid of 64-pixel cells, each with the tile's z/x/y */
	private static BufferedImage tile(String source, int x, int y, int z) {
		boolean sat = source.endsWith("sat");
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color(Color.HSBtoRGB((source.hashCode() & 0xFF) / 256f, sat ? 0.6f : 0.15f, sat ? 0.45f : 0.97f)));
		g.fillRect(0, 0, 256, 256);
		g.setColor(sat ? new Color(0x909090) : new Color(0xB0B0B0));
		for (int i = 0; i < 256; i += 16) {
			g.drawLine(i, 0, i, 255);
			g.drawLine(0, i, 255, i);
		}
		g.setColor(sat ? Color.WHITE : Color.DARK_GRAY);
		g.drawRect(0, 0, 255, 255);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		String[] lines = { source, "z " + z, "x " + x, "y " + y };
		for (int cx = 0; cx < 256; cx += 64) {
			for (int cy = 0; cy < 256; cy += 64) {
				g.drawRect(cx, cy, 63, 63);
				for (int l = 0; l < lines.length; l++) {
					g.drawString(lines[l], cx + 4, cy + 14 + 12 * l);
				}
			}
		}
		g.dispose();
		return image;
	}

	private static BufferedImage crop(BufferedImage image, int x, int y, int w, int h) {
		BufferedImage part = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = part.createGraphics();
		g.drawImage(image, -x, -y, null);
		g.dispose();
		return part;
	}

	private static byte[] encode(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void png(HttpExchange ex, BufferedImage image) throws IOException {
		WebServer.reply(ex, 200, "image/png", encode(image));
	}
}
