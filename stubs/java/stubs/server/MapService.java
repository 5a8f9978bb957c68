/*
 * Part of the stand-in web server (see WebServer): my maps and my mashups (map/listXml, mapz/listXml, map/showXml) and browser pages.
 * Stands in for the maps site's services, answering from the lists, places and pages held in files under
 * stubs/data/maps (see the README there): a user's own lists and pages under users/<id>/ come first, the
 * shipped ones are every new user's defaults, and "{user}" in them becomes the id of the user asking.
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;

public class MapService {
	static final Path DATA = Paths.get("stubs", "data", "maps");
	private static final Pattern MAP_ID = Pattern.compile("<map ([^>]*)id=\"([^\"]+)\"");

	public static void register(WebServer web) {
		// The program parses any reply but text/kml as a list, so these say text/xml
		web.register("mob.maps.example/map/listXml/", ex -> list(ex, "maps"));
		web.register("mob.maps.example/mapz/listXml/", ex -> list(ex, "mapz"));
		web.register("mob.mapservice.example/map/showXml/", MapService::show);
		web.register("mob.maps.example/page/", MapService::page);
	}

	/** listXml/<user>[/<list>]: the user's list, each map given the number of its places */
	static void list(HttpExchange ex, String kind) throws IOException {
		String[] path = rest(ex, "/listXml/").split("/");
		String user = path[0];
		String xml = read(user, path.length > 1 ? kind + "-" + path[1] + ".xml" : kind + ".xml");
		if (xml == null) {
			WebServer.reply(ex, 404, "text/plain", "no such list");
			return;
		}
		StringBuffer out = new StringBuffer();
		Matcher m = MAP_ID.matcher(xml);
		while (m.find()) {
			m.appendReplacement(out, Matcher.quoteReplacement(
					"<map " + m.group(1) + "nbPlaces=\"" + places(m.group(2)).size() + "\" id=\"" + m.group(2) + "\""));
		}
		m.appendTail(out);
		WebServer.reply(ex, 200, "text/xml", out.toString());
	}

	/** showXml/<id>[?BBOX=minlon,minlat,maxlon,maxlat][&limit=n]: the map's places, those in the box when one is given */
	static void show(HttpExchange ex) throws IOException {
		Map<String, String> q = WebServer.query(ex);
		List<String> places = places(rest(ex, "/showXml/"));
		String box = q.get("BBOX");
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
		StringBuilder out = new StringBuilder("<places>\n");
		for (String place : places) {
			if (limit > 0 && (box == null || inside(place, box.split(",")))) {
				out.append(place).append('\n');
				limit--;
			}
		}
		WebServer.reply(ex, 200, "text/xml", out.append("</places>\n").toString());
	}

	/** page/<user>/<name>: a page (or its image) of a text/html widget; page/<user>/find searches the places */
	static void page(HttpExchange ex) throws IOException {
		String[] path = rest(ex, "/page/").split("/", 2);
		String user = path[0];
		String name = path.length > 1 ? path[1] : "";
		if (name.equals("find")) {
			find(ex, user, WebServer.query(ex));
			return;
		}
		Path file = file(user, "pages/" + name);
		if (name.isEmpty() || file == null) {
			WebServer.reply(ex, 404, "text/plain", "no such page: " + name);
		} else if (name.endsWith(".png")) {
			WebServer.reply(ex, 200, "image/png", Files.readAllBytes(file));
		} else {
			WebServer.reply(ex, 200, "text/xml", read(user, "pages/" + name));
		}
	}

	/** The form of the guide page: places of one map (or all) whose name or description holds q, as a list page */
	static void find(HttpExchange ex, String user, Map<String, String> form) throws IOException {
		String text = form.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
		String map = form.getOrDefault("map", "all");
		List<String> ids = new ArrayList<>();
		if (map.equals("all")) {
			try (Stream<Path> files = Files.list(DATA.resolve("places"))) {
				files.map(f -> f.getFileName().toString().replace(".xml", "")).sorted().forEach(ids::add);
			}
		} else {
			ids.add(map);
		}
		StringBuilder rows = new StringBuilder();
		for (String id : ids) {
			for (String place : places(id)) {
				String name = attr(place, "name");
				if ((name + " " + attr(place, "desc")).toLowerCase(Locale.ROOT).contains(text)) {
					rows.append("<li img=\"/pin_red.png\"><a href=\"map://?lon=").append(attr(place, "lon"))
							.append("&amp;lat=").append(attr(place, "lat")).append("&amp;info=")
							.append(name.replace("&", "&amp;")).append("\">").append(name).append("</a></li>\n");
				}
			}
		}
		String title = rows.length() == 0 ? "Nothing found for " + text : "Found: " + text;
		WebServer.reply(ex, 200, "text/xml", "<page type=\"list\" title=\"" + title.replace("\"", "'") + "\">\n" + rows
				+ "<div id=\"menu\"><a type=\"back\">Back</a></div>\n</page>\n");
	}

	/** The place lines of a map (maps are shared, their ids unique), none for an unknown one */
	static List<String> places(String id) throws IOException {
		List<String> places = new ArrayList<>();
		Path file = DATA.resolve("places").resolve(id + ".xml");
		if (!id.contains("/") && Files.isRegularFile(file)) {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				if (line.trim().startsWith("<place ")) {
					places.add(line.trim());
				}
			}
		}
		return places;
	}

	static boolean inside(String place, String[] box) {
		double lon = Double.parseDouble(attr(place, "lon"));
		double lat = Double.parseDouble(attr(place, "lat"));
		return lon >= Double.parseDouble(box[0]) && lat >= Double.parseDouble(box[1])
				&& lon <= Double.parseDouble(box[2]) && lat <= Double.parseDouble(box[3]);
	}

	static String attr(String element, String name) {
		Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(element);
		return m.find() ? m.group(1) : "";
	}

	/** The path after the service's prefix, e.g. "5/shared" */
	static String rest(HttpExchange ex, String prefix) {
		String path = ex.getRequestURI().getRawPath();
		return WebServer.decode(path.substring(path.indexOf(prefix) + prefix.length()));
	}

	/** The user's own file, else the shipped default; null when neither exists */
	static Path file(String user, String name) {
		for (Path f : new Path[] { DATA.resolve("users").resolve(user).resolve(name), DATA.resolve(name) }) {
			if (!(user + "/" + name).contains("..") && Files.isRegularFile(f)) {
				return f;
			}
		}
		return null;
	}

	static String read(String user, String name) throws IOException {
		Path f = file(user, name);
		return f == null ? null : new String(Files.readAllBytes(f), StandardCharsets.UTF_8).replace("{user}", user);
	}
}
