/*
 * Part of the stand-in web server (see WebServer): photo upload (uploadImg.php), the public photo stream (lastPublic) and photo images.
 * Stand-in for the photo site: an upload (multipart, as PhotoUploader sends it) is checked, kept in
 * memory with its fields and its JPEG written under the photo folder (target/stubs/photos); the
 * stream lists the public ones, newest first, as place XML (read by GpsTrack); getImg serves a
 * photo's JPEG (public ones to anybody, private ones to their owner), which is also what the image
 * proxy (imgproxy.example / img.example img.php?url=) fetches and scales for the thumbnails.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class PhotoService {
	static final String SITE = "www.placeshare.example/place/";
	static final File FOLDER = new File("target/stubs/photos");

	public static class Photo {
		public int id, userId;
		public String name, desc, tags;
		public double lon, lat;
		public boolean isPublic;
	}

	/** The uploaded photos, oldest first; a photo's id is its place here plus one */
	public static final List<Photo> photos = new ArrayList<>();

	public static void register(WebServer web) {
		web.register(SITE + "uploadImg.php", PhotoService::upload);
		web.register(SITE + "lastPublic", PhotoService::lastPublic);
		web.register(SITE + "getImg", PhotoService::image);
	}

	/** POST multipart lon, lat, tags, name, desc, is_public, user_id, Img: <photoid>N</photoid> or <err msg code/> */
	static void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			error(ex, 1, "not a multipart upload");
			return;
		}
		Map<String, byte[]> parts = parts(WebServer.body(ex), type.substring(b + "boundary=".length()));
		byte[] jpeg = parts.get("Img");
		if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
			error(ex, 2, "no JPEG image");
			return;
		}
		Photo p = new Photo();
		try {
			p.lon = Double.parseDouble(text(parts, "lon"));
			p.lat = Double.parseDouble(text(parts, "lat"));
			p.userId = Integer.parseInt(text(parts, "user_id"));
		} catch (NumberFormatException e) {
			error(ex, 3, "bad position or user: " + e.getMessage());
			return;
		}
		p.name = text(parts, "name");
		p.desc = text(parts, "desc");
		p.tags = text(parts, "tags");
		p.isPublic = text(parts, "is_public").equals("1");
		synchronized (photos) {
			p.id = photos.size() + 1;
			FOLDER.mkdirs();
			Files.write(file(p.id).toPath(), jpeg);
			photos.add(p);
		}
		WebServer.reply(ex, 200, "text/xml", "<photoid>" + p.id + "</photoid>");
	}

	/** GET ?picture=1&fmt=xml: one <place lon lat name desc from photo/> per public photo, newest first */
	static void lastPublic(HttpExchange ex) throws IOException {
		boolean picture = "1".equals(WebServer.query(ex).get("picture"));
		StringBuilder xml = new StringBuilder("<places>\n");
		synchronized (photos) {
			for (int i = photos.size() - 1; i >= 0; i--) {
				Photo p = photos.get(i);
				if (p.isPublic) {
					xml.append("<place lon=\"" + p.lon + "\" lat=\"" + p.lat + "\" name=\"" + escape(p.name) + "\" desc=\""
							+ escape(p.desc) + "\" from=\"user " + p.userId + "\""
							+ (picture ? " photo=\"" + escape("http://" + SITE + "getImg?id=" + p.id + "&user_id=" + p.userId) + "\"" : "")
							+ "/>\n");
				}
			}
		}
		WebServer.reply(ex, 200, "text/xml", xml.append("</places>\n").toString());
	}

	/** GET ?id=N&user_id=U: the photo's JPEG, if it is public or U uploaded it */
	static void image(HttpExchange ex) throws IOException {
		Map<String, String> q = WebServer.query(ex);
		Photo p = null;
		try {
			synchronized (photos) {
				p = photos.get(Integer.parseInt(q.get("id")) - 1);
			}
		} catch (RuntimeException e) {
			// no such photo
		}
		if (p == null || !p.isPublic && !String.valueOf(p.userId).equals(q.get("user_id"))) {
			WebServer.reply(ex, 404, "text/plain", "no such photo");
			return;
		}
		WebServer.reply(ex, 200, "image/jpeg", Files.readAllBytes(file(p.id).toPath()));
	}

	public static File file(int id) {
		return new File(FOLDER, id + ".jpg");
	}

	/** The parts of a multipart/form-data body by field name, their bytes as sent */
	static Map<String, byte[]> parts(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = find(body, delimiter, 0);
		while (at >= 0) {
			int headersStart = at + delimiter.length + 2;
			int headersEnd = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = find(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (headersEnd < 0 || next < 0 || headersEnd > next) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
			int n = headers.indexOf("name=\"");
			if (n >= 0) {
				parts.put(headers.substring(n + 6, headers.indexOf('"', n + 6)), Arrays.copyOfRange(body, headersEnd + 4, next));
			}
			at = next + 2;
		}
		return parts;
	}

	/** A text field; the program sends its text one byte per character (ISO-8859-1) */
	static String text(Map<String, byte[]> parts, String name) {
		byte[] value = parts.get(name);
		return value == null ? "" : new String(value, StandardCharsets.ISO_8859_1);
	}

	static int find(byte[] data, byte[] what, int from) {
		for (int i = from; i <= data.length - what.length; i++) {
			int k = 0;
			while (k < what.length && data[i + k] == what[k]) {
				k++;
			}
			if (k == what.length) {
				return i;
			}
		}
		return -1;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void error(HttpExchange ex, int code, String msg) throws IOException {
		WebServer.reply(ex, 200, "text/xml", "<err msg=\"" + escape(msg) + "\" code=\"" + code + "\"/>");
	}
}
