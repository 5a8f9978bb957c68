/*
 * Part of the stand-in web server (see WebServer): track upload (uploadRecords.php), the KML proxy and the track and map files it holds.
 *
 * Upload (GpsTrack.upload, ShareController.uploadTrack): the body is the track record GpsTrack.saveToStore writes, a 64-byte
 * name, int point count, int waypoint count, long start time, long 0, then per point float lat, lon, altitude, speed, course
 * and long time (28 bytes), then per waypoint an int length and the place text "name:…!lon:…!lat:…". upload.maps.example gets
 * it in 1024-byte POSTs to the same URL, the first one led by an int. Each track received whole is kept in memory as KML and
 * written under target/stubs/tracks (system property stubs.tracks) as <id>-<time>.kml and .rec (the record); it is served at
 * http://www.maps.example/map/track/<id>-<time>.kml.
 * Files: stubs/data/<host>/<path> (system property stubs.data) is served as http://<host>/<path> (the URL form's default
 * www.maps.example/map/testMap.xml among them), and through the KML proxies as kmlProxy.php?url=<that url>; the proxies
 * give a held KMZ as the KML inside it.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class TrackService {
	static final File DATA = new File(System.getProperty("stubs.data", "stubs/data"));
	static final File TRACKS = new File(System.getProperty("stubs.tracks", "target/stubs/tracks"));
	/** Received tracks as KML, by "host/path" */
	static final Map<String, byte[]> received = new HashMap<>();
	/** Uploads still coming in segments, by "id-time" */
	static final Map<String, ByteArrayOutputStream> pending = new HashMap<>();

	public static void register(WebServer web) {
		web.register("mob.maps.example/uploadRecords.php", ex -> upload(ex, false));
		web.register("upload.maps.example/uploadRecords.php", ex -> upload(ex, true));
		HttpHandler proxy = ex -> {
			String url = WebServer.query(ex).get("url");
			byte[] data = url == null ? null : held(url.replaceFirst("^[a-zA-Z]+://", ""));
			if (data == null) {
				WebServer.reply(ex, 404, "text/plain", "no file held for " + url);
			} else {
				WebServer.reply(ex, 200, "application/vnd.google-earth.kml+xml", kmlOf(data));
			}
		};
		web.register("mapservice.example/tools/kmlProxy.php", proxy);
		web.register("proxy.example/tools/kmlProxy.php", proxy);
		web.register("www.maps.example/map/", ex -> {
			byte[] data = held(ex.getRequestURI().getHost() + ex.getRequestURI().getPath());
			if (data == null) {
				WebServer.reply(ex, 404, "text/plain", "no such file");
			} else {
				WebServer.reply(ex, 200, "text/xml", data);
			}
		});
	}

	static synchronized void upload(HttpExchange ex, boolean segmented) throws IOException {
		Map<String, String> q = WebServer.query(ex);
		String key = q.get("id") + "-" + q.get("time");
		byte[] body = WebServer.body(ex);
		ByteArrayOutputStream record = pending.computeIfAbsent(key, k -> new ByteArrayOutputStream());
		// the first segment of the segmented form starts with an int before the record
		int skip = segmented && record.size() == 0 ? 4 : 0;
		record.write(body, Math.min(skip, body.length), Math.max(0, body.length - skip));
		String kml = toKml(record.toByteArray());
		if (kml != null) {
			pending.remove(key);
			String path = "www.maps.example/map/track/" + key + ".kml";
			received.put(path, kml.getBytes(StandardCharsets.UTF_8));
			TRACKS.mkdirs();
			File file = new File(TRACKS, key + ".kml");
			Files.write(file.toPath(), kml.getBytes(StandardCharsets.UTF_8));
			Files.write(new File(TRACKS, key + ".rec").toPath(), record.toByteArray());
			System.out.println("[track] received " + file + ", served as http://" + path);
		}
		WebServer.reply(ex, 200, "text/plain", "OK");
	}

	/** The record as KML, or null while it is not complete */
	static String toKml(byte[] record) throws IOException {
		if (record.length < 88) {
			return null;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		byte[] nameBytes = new byte[64];
		in.readFully(nameBytes);
		String name = new String(nameBytes, StandardCharsets.UTF_8).replace("\0", "").trim();
		int points = in.readInt();
		int waypoints = in.readInt();
		long start = in.readLong();
		in.readLong();
		if (points < 0 || record.length < 88 + 28L * points) {
			return null;
		}
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < points; i++) {
			float lat = in.readFloat(), lon = in.readFloat(), alt = in.readFloat();
			in.readFloat(); // speed
			in.readFloat(); // course
			in.readLong(); // time
			line.append(lon).append(',').append(lat).append(',').append(alt).append(' ');
		}
		StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://earth.google.com/kml/2.0\">\n<Folder>\n<name>")
				.append(xml(name)).append("</name>\n<description>recorded ").append(new java.util.Date(start)).append("</description>\n");
		for (int i = 0; i < waypoints; i++) {
			int length = in.available() < 4 ? -1 : in.readInt();
			if (length < 0 || in.available() < length) {
				return null;
			}
			byte[] text = new byte[length];
			in.readFully(text);
			Map<String, String> place = new HashMap<>();
			for (String pair : new String(text, StandardCharsets.UTF_8).split("!")) {
				int colon = pair.indexOf(':');
				if (colon > 0) {
					place.put(pair.substring(0, colon), pair.substring(colon + 1));
				}
			}
			kml.append("<Placemark><name>").append(xml(place.get("name"))).append("</name><Point><coordinates>")
					.append(place.get("lon")).append(',').append(place.get("lat")).append(",0</coordinates></Point></Placemark>\n");
		}
		if (points > 0) {
			kml.append("<Placemark><name>").append(xml(name)).append("</name><LineString><coordinates>")
					.append(line.toString().trim()).append("</coordinates></LineString></Placemark>\n");
		}
		kml.append("</Folder>\n</kml>\n");
		return kml.toString();
	}

	/** A track or map file the server holds for "host/path": one received, or one under stubs/data */
	static synchronized byte[] held(String hostAndPath) throws IOException {
		byte[] data = received.get(hostAndPath);
		File file = new File(DATA, hostAndPath);
		if (data == null && file.isFile()) {
			data = Files.readAllBytes(file.toPath());
		}
		return data;
	}

	/** A KMZ (zip) gives the first .kml in it; KML is given as it is */
	static byte[] kmlOf(byte[] data) throws IOException {
		if (data.length < 2 || data[0] != 'P' || data[1] != 'K') {
			return data;
		}
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
			if (entry.getName().toLowerCase().endsWith(".kml")) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = zip.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				return out.toByteArray();
			}
		}
		return new byte[0];
	}

	static String xml(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
