/*
 * Feeds XML strings to GpsTrack's stream constructor and checks the track's name, its waypoints
 * and its lines. The formats are KML, GPX, the place XML and GeoRSS. A line is stored as a
 * PixelBuffer of map pixel coordinates, turned back into degrees with MapCanvas.yToLat and xToLon.
 * Exported GPX and KML are parsed again to check that places and markup characters survive the
 * round trip.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import unnamed.GpsTrack;
import unnamed.MapCanvas;
import unnamed.PixelBuffer;
import unnamed.Place;

/** The formats GpsTrack reads: KML, GPX, the place XML of the program's services, GeoRSS */
public class TrackFormatsTest {
	static GpsTrack parse(String xml) throws Exception {
		// The other constructor arguments are passed as null; only the stream is read.
		return new GpsTrack(null, null, new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
	}

	static void assertPlace(Place p, String name, float lon, float lat) {
		assertEquals(name, p.name);
		// Coordinates are floats, so they are compared within 1e-4 degrees.
		assertEquals(lon, p.lon, 1e-4);
		assertEquals(lat, p.lat, 1e-4);
	}

	/**
	 * Expects exactly one line holding two ints per point, y first then x. Three points give six
	 * ints, and the last point's latitude comes from index 4 and its longitude from index 5. The
	 * tolerance is 1e-3 to allow for pixel rounding.
	 */
	static void assertLine(GpsTrack track, int points, float lastLon, float lastLat) {
		assertEquals(1, track.trackLines.size());
		int[] pixels = ((PixelBuffer) track.trackLines.firstElement()).pixels;
		assertEquals(points * 2, pixels.length);
		assertEquals(lastLat, MapCanvas.yToLat(pixels[pixels.length - 2]), 1e-3);
		assertEquals(lastLon, MapCanvas.xToLon(pixels[pixels.length - 1]), 1e-3);
	}

	@Test
	public void kmlGivesItsNamePlacemarksAndLineString() throws Exception {
		// KML coordinates are lon,lat,alt. The Point placemark becomes a waypoint, the LineString
		// placemark becomes the line and not a waypoint, and the Folder's name names the track.
		GpsTrack t = parse("<kml><Folder><name>Drive</name>"
				+ "<Placemark><name>Start</name><description>here</description><Point><coordinates>2.33,48.86,0</coordinates></Point></Placemark>"
				+ "<Placemark><name>Line</name><LineString><coordinates>2.33,48.86,35 2.32,48.87,36 2.31,48.88,37</coordinates></LineString></Placemark>"
				+ "</Folder></kml>");
		assertEquals("Drive", t.name);
		assertEquals(1, t.waypoints.size());
		assertPlace((Place) t.waypoints.elementAt(0), "Start", 2.33f, 48.86f);
		assertEquals("here", ((Place) t.waypoints.elementAt(0)).description);
		assertLine(t, 3, 2.31f, 48.88f);
		assertEquals(3, t.getPointCount());
	}

	@Test
	public void gpxGivesItsWaypointsAndTrackPoints() throws Exception {
		// GPX positions come from lat and lon attributes; the trk's name names the track; ele does
		// not change the position.
		GpsTrack t = parse("<gpx><wpt lat=\"40.70\" lon=\"-74.01\"><name>Park</name><desc>start</desc></wpt>"
				+ "<trk><name>Drive</name><trkseg><trkpt lat=\"40.70\" lon=\"-74.01\"><ele>5</ele></trkpt>"
				+ "<trkpt lat=\"40.71\" lon=\"-74.00\"/></trkseg></trk></gpx>");
		assertEquals("Drive", t.name);
		assertEquals(1, t.waypoints.size());
		assertPlace((Place) t.waypoints.elementAt(0), "Park", -74.01f, 40.70f);
		assertEquals("start", ((Place) t.waypoints.elementAt(0)).description);
		assertLine(t, 2, -74.00f, 40.71f);
		assertEquals(2, t.getPointCount());
		// each segment keeps its line
		t = parse("<gpx><trk><trkseg><trkpt lat=\"40.70\" lon=\"-74.01\"/></trkseg>"
				+ "<trkseg><trkpt lat=\"40.71\" lon=\"-74.00\"/><trkpt lat=\"40.72\" lon=\"-73.99\"/></trkseg></trk></gpx>");
		// Each trkseg keeps its own line, and the point count adds them up: 1 + 2 = 3.
		assertEquals(2, t.trackLines.size());
		assertEquals(3, t.getPointCount());
	}

	@Test
	public void kmlWithPairsWithoutAltitudeAndAnIconThatCannotBeLoaded() throws Exception {
		// Pairs without altitude are accepted whether separated by spaces or a newline, giving 4
		// points. The style's icon cannot be loaded, yet the placemark is still kept.
		GpsTrack t = parse("<kml><Document><Style id=\"s\"><IconStyle><Icon><href>missing.png</href></Icon></IconStyle></Style>"
				+ "<Placemark><name>Cafe</name><styleUrl>#s</styleUrl><Point><coordinates>2.35,48.85</coordinates></Point></Placemark>"
				+ "<Placemark><LineString><coordinates>2.33,48.86 2.32,48.87\n2.31,48.88 2.30,48.89</coordinates></LineString></Placemark>"
				+ "</Document></kml>");
		assertEquals(1, t.waypoints.size());
		assertPlace((Place) t.waypoints.elementAt(0), "Cafe", 2.35f, 48.85f);
		assertLine(t, 4, 2.30f, 48.89f);
	}

	@Test
	public void placeXmlGivesOnePlacePerElementWithItsAttributesAndExportsWithoutALine() throws Exception {
		GpsTrack t = parse("<places><place lon=\"2.35\" lat=\"48.85\" name=\"Cafe\" desc=\"coffee\" tel=\"123\"/>"
				+ "<marker lon=\"2.36\" lat=\"48.84\" title=\"Shop\"/></places>");
		// Both element names count: place takes name, desc and tel, and marker takes title as its
		// name.
		assertEquals(2, t.waypoints.size());
		assertPlace((Place) t.waypoints.elementAt(0), "Cafe", 2.35f, 48.85f);
		assertEquals("coffee", ((Place) t.waypoints.elementAt(0)).description);
		assertEquals("123", ((Place) t.waypoints.elementAt(0)).phone);
		assertPlace((Place) t.waypoints.elementAt(1), "Shop", 2.36f, 48.84f);
		// places without a line export too, and read back
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A track with waypoints but no line still exports and reads back with both places.
		t.exportTo(out, GpsTrack.GPX);
		assertEquals(2, parse(out.toString("UTF-8")).waypoints.size());
		// markup characters in a name or a description are written as entities
		Place fish = new Place("Fish & Chips", 2.34f, 48.85f, 15, false);
		fish.description = "<b>hot</b>";
		t.waypoints.addElement(fish);
		// Formats 0 and 1 are each exported and parsed again; the third waypoint's & and angle
		// brackets must come back unchanged.
		for (int format = 0; format < 2; format++) {
			out.reset();
			t.exportTo(out, format);
			Place back = (Place) parse(out.toString("UTF-8")).waypoints.elementAt(2);
			assertEquals("Fish & Chips", back.name);
			assertEquals("<b>hot</b>", back.description);
		}
	}

	@Test
	public void geoRssGivesOnePlacePerItemFromGeorssPointOrGeoLatLong() throws Exception {
		// A georss:point lists latitude before longitude, so 35.5 is the latitude; the second item
		// takes separate geo:lat and geo:long elements.
		GpsTrack t = parse("<rss xmlns:georss=\"http://www.georss.org/georss\" xmlns:geo=\"http://www.w3.org/2003/01/geo/wgs84_pos#\"><channel>"
				+ "<item><title>Quake</title><description>M 4.1</description><georss:point>35.5 139.7</georss:point></item>"
				+ "<item><title>Storm</title><geo:lat>51.5</geo:lat><geo:long>-0.12</geo:long></item>"
				+ "</channel></rss>");
		assertEquals(2, t.waypoints.size());
		assertPlace((Place) t.waypoints.elementAt(0), "Quake", 139.7f, 35.5f);
		assertEquals("M 4.1", ((Place) t.waypoints.elementAt(0)).description);
		assertPlace((Place) t.waypoints.elementAt(1), "Storm", -0.12f, 51.5f);
	}
}
