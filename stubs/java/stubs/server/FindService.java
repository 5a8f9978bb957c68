/*
 * Part of the stand-in web server (see WebServer): find and directions (find.php, dir.php), from a small place list shipped beside it.
 * Stands in for the maps search and route service the program asks through mob.maps.example. The
 * place list is stubs/data/places.csv; find matches the query words against it and sorts by distance,
 * directions locates both ends and builds a simple street-grid route between them.
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FindService {
	static final String PLACES = "stubs/data/places.csv";
	/** Results sent for one search at most */
	static final int MAX_RESULTS = 10;
	/** Results farther than this from a named "near" place are left out */
	static final double NEAR_METERS = 100000;
	/** Assumed driving speed for the route times, m/s (about 40 km/h) */
	static final double SPEED = 11.1;
	/** Longest step between two route points, meters */
	static final double STEP = 250;

	static class Spot {
		String name, keywords, address, phone;
		double lat, lon;
	}

	public static void register(WebServer web) {
		web.register("mob.maps.example/mob/find.php", ex -> WebServer.reply(ex, 200, "text/xml", find(inner(WebServer.query(ex)))));
		web.register("mob.maps.example/mob/dir.php", ex -> WebServer.reply(ex, 200, "text/xml", directions(inner(WebServer.query(ex)))));
	}

	/** The parameters of the maps query carried escaped in the url parameter */
	static Map<String, String> inner(Map<String, String> query) {
		String url = query.getOrDefault("url", "");
		int q = url.indexOf('?');
		return WebServer.params(q < 0 ? url : url.substring(q + 1));
	}

	static List<Spot> places() throws IOException {
		List<Spot> list = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(PLACES), StandardCharsets.UTF_8)) {
			String[] f = line.split(";");
			if (line.startsWith("#") || f.length < 6) {
				continue;
			}
			Spot s = new Spot();
			s.name = f[0];
			s.keywords = f[1];
			s.address = f[2];
			s.phone = f[3];
			s.lat = Double.parseDouble(f[4]);
			s.lon = Double.parseDouble(f[5]);
			list.add(s);
		}
		return list;
	}

	static String find(Map<String, String> p) throws IOException {
		String what = p.getOrDefault("q", "").trim();
		String near = p.getOrDefault("near", "").trim();
		List<Spot> all = places();
		double[] center = null;
		if (!near.isEmpty()) {
			center = locate(near, all, null);
			if (center == null) {
				return "<page><error>" + xml("Can't find the place \"" + near + "\"") + "</error></page>";
			}
		} else {
			center = viewCenter(p);
		}
		final double[] from = center;
		List<Spot> found = new ArrayList<>();
		for (Spot s : all) {
			if (contains(s.name + " " + s.keywords + " " + s.address, what)
					&& (near.isEmpty() || distance(from[0], from[1], s.lat, s.lon) <= NEAR_METERS)) {
				found.add(s);
			}
		}
		if (from != null) {
			found.sort(Comparator.comparingDouble(s -> distance(from[0], from[1], s.lat, s.lon)));
		}
		if (found.isEmpty()) {
			return "<page><error>" + xml("No results for \"" + what + "\"" + (near.isEmpty() ? "" : " near \"" + near + "\"")) + "</error></page>";
		}
		StringBuilder out = new StringBuilder("<page>");
		for (Spot s : found.subList(0, Math.min(MAX_RESULTS, found.size()))) {
			out.append("<location><point lat=\"").append(s.lat).append("\" lng=\"").append(s.lon).append("\"/>");
			out.append("<title>").append(xml(s.name)).append("</title>");
			// street and town on their own lines, as the program joins address lines with newlines
			for (String line : s.address.split(", ", 2)) {
				out.append("<address>").append(xml(line)).append("</address>");
			}
			out.append("<phone>").append(xml(s.phone)).append("</phone></location>");
		}
		return out.append("</page>").toString();
	}

	static String directions(Map<String, String> p) throws IOException {
		List<Spot> all = places();
		String saddr = p.getOrDefault("saddr", "").trim();
		String daddr = p.getOrDefault("daddr", "").trim();
		double[] center = viewCenter(p);
		double[] a = locate(saddr, all, center);
		double[] b = locate(daddr, all, center);
		if (a == null || b == null) {
			return "<page><error>" + xml("Can't find the place \"" + (a == null ? saddr : daddr) + "\"") + "</error></page>";
		}
		if (distance(a[0], a[1], b[0], b[1]) < 10) {
			return "<page><error>" + xml("Start and destination are the same place") + "</error></page>";
		}
		// Street-grid route: east/west to half way, north/south, then east/west to the end.
		double midLon = (a[1] + b[1]) / 2;
		double[][] corners = { a, { a[0], midLon }, { b[0], midLon }, b };
		List<double[]> points = new ArrayList<>();
		List<Integer> legStarts = new ArrayList<>();
		List<double[]> legs = new ArrayList<>();
		points.add(a);
		for (int i = 0; i + 1 < corners.length; i++) {
			double[] from = corners[i], to = corners[i + 1];
			double length = distance(from[0], from[1], to[0], to[1]);
			if (length < 1) {
				continue;
			}
			legStarts.add(points.size() - 1);
			legs.add(new double[] { from[0], from[1], to[0], to[1], length });
			int steps = (int) Math.min(20, Math.ceil(length / STEP));
			for (int k = 1; k <= steps; k++) {
				points.add(new double[] { from[0] + (to[0] - from[0]) * k / steps, from[1] + (to[1] - from[1]) * k / steps });
			}
		}
		StringBuilder levels = new StringBuilder();
		for (int i = 0; i < points.size(); i++) {
			levels.append(i == 0 || i == points.size() - 1 ? 'P' : 'B');
		}
		StringBuilder out = new StringBuilder("<directions>");
		out.append("<source lat=\"").append(a[0]).append("\" lng=\"").append(a[1]).append("\">").append(xml(describe(saddr, a, all))).append("</source>");
		out.append("<destination lat=\"").append(b[0]).append("\" lng=\"").append(b[1]).append("\">").append(xml(describe(daddr, b, all))).append("</destination>");
		out.append("<points>").append(encode(points)).append("</points>");
		out.append("<levels>").append(levels).append("</levels><segments>");
		String heading = null;
		for (int i = 0; i < legs.size(); i++) {
			double[] leg = legs.get(i);
			// meters along the leg's own points, the same points the polyline carries
			int first = legStarts.get(i), last = i + 1 < legs.size() ? legStarts.get(i + 1) : points.size() - 1;
			double meters = 0;
			for (int k = first; k < last; k++) {
				meters += distance(points.get(k)[0], points.get(k)[1], points.get(k + 1)[0], points.get(k + 1)[1]);
			}
			String dir = leg[2] != leg[0] ? (leg[2] > leg[0] ? "north" : "south") : (leg[3] > leg[1] ? "east" : "west");
			String text = heading == null ? "Head " + dir : "Turn " + turn(heading, dir) + " and head " + dir;
			heading = dir;
			segment(out, first, meters, text + " for " + distanceText(meters));
		}
		segment(out, points.size() - 1, 0, "Arrive at " + describe(daddr, b, all));
		return out.append("</segments></directions>").toString();
	}

	static void segment(StringBuilder out, int pointIndex, double meters, String text) {
		long m = Math.round(meters), seconds = Math.round(meters / SPEED);
		out.append("<segment distance=\"").append(xml(distanceText(m))).append("\" meters=\"").append(m)
				.append("\" pointIndex=\"").append(pointIndex).append("\" time=\"").append(timeText(seconds))
				.append("\" seconds=\"").append(seconds).append("\">").append(xml(text)).append("</segment>");
	}

	static String turn(String from, String to) {
		List<String> order = java.util.Arrays.asList("north", "east", "south", "west");
		return (order.indexOf(to) - order.indexOf(from) + 4) % 4 == 1 ? "right" : "left";
	}

	static String distanceText(double meters) {
		return meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.ROOT, "%.1f km", meters / 1000);
	}

	static String timeText(long seconds) {
		long minutes = seconds == 0 ? 0 : Math.max(1, Math.round(seconds / 60.0));
		return minutes < 60 ? minutes + " min" : minutes / 60 + " h " + minutes % 60 + " min";
	}

	/** "lat,lon" as given, or the place whose name or address holds the text (nearest the view first) */
	static double[] locate(String text, List<Spot> all, double[] center) {
		String[] ll = text.split(",");
		if (ll.length == 2) {
			try {
				return new double[] { Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()) };
			} catch (NumberFormatException notNumbers) {
			}
		}
		String want = words(text);
		if (want.isEmpty()) {
			return null;
		}
		List<Spot> named = new ArrayList<>(), inAddress = new ArrayList<>();
		for (Spot s : all) {
			if (words(s.name).equals(want) || (" " + words(s.name + " " + s.address) + " ").contains(" " + want + " ")) {
				(words(s.name).equals(want) ? named : inAddress).add(s);
			}
		}
		List<Spot> hits = named.isEmpty() ? inAddress : named;
		if (hits.isEmpty()) {
			return null;
		}
		if (hits == inAddress && center == null) {
			// a town or district: the middle of the places in it
			double lat = 0, lon = 0;
			for (Spot s : hits) {
				lat += s.lat;
				lon += s.lon;
			}
			return new double[] { lat / hits.size(), lon / hits.size() };
		}
		if (center != null) {
			hits.sort(Comparator.comparingDouble(s -> distance(center[0], center[1], s.lat, s.lon)));
		}
		return new double[] { hits.get(0).lat, hits.get(0).lon };
	}

	static String describe(String text, double[] at, List<Spot> all) {
		for (Spot s : all) {
			if (s.lat == at[0] && s.lon == at[1]) {
				return s.name + ", " + s.address;
			}
		}
		return text.isEmpty() ? String.format(Locale.ROOT, "%.5f,%.5f", at[0], at[1]) : text;
	}

	/** The middle of the view the program sends: sll and sspn are two opposite corners */
	static double[] viewCenter(Map<String, String> p) {
		double[] a = locate(p.getOrDefault("sll", ""), new ArrayList<>(), null);
		double[] b = locate(p.getOrDefault("sspn", ""), new ArrayList<>(), null);
		if (a == null) {
			return b;
		}
		return b == null ? a : new double[] { (a[0] + b[0]) / 2, (a[1] + b[1]) / 2 };
	}

	/** Every word of the query appears in the text (case and punctuation ignored) */
	static boolean contains(String text, String query) {
		String hay = " " + words(text) + " ";
		for (String w : words(query).split(" ")) {
			if (!w.isEmpty() && !hay.contains(" " + w)) {
				return false;
			}
		}
		return true;
	}

	static String words(String text) {
		return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
	}

	/** Great-circle distance in meters */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** The encoded polyline format: deltas of 1e-5 degrees, zigzag signed, 5-bit chunks offset by 63 */
	static String encode(List<double[]> points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLon = 0;
		for (double[] pt : points) {
			long lat = Math.round(pt[0] * 1e5), lon = Math.round(pt[1] * 1e5);
			encodeValue(out, lat - lastLat);
			encodeValue(out, lon - lastLon);
			lastLat = lat;
			lastLon = lon;
		}
		return out.toString();
	}

	static void encodeValue(StringBuilder out, long delta) {
		long v = delta < 0 ? ~(delta << 1) : delta << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
