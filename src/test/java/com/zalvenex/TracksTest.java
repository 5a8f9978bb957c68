/*
 * Records tracks by feeding LocationFix objects to the map canvas, then drives the ShareController
 * list to rename, export to files, import from a URL or a file, and upload. Exported files are
 * checked with a standard XML parser and with GpsTrack itself. The phone's JSR-75 file system is
 * rooted at target/test-phone and is registered before the MIDlet starts. The app, the controller,
 * the fix clock and GpsTrack.tracks are shared by all tests, so tracks recorded in one test stay
 * in the list for the others.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;
import org.w3c.dom.Document;

import unnamed.GpsTrack;
import unnamed.LocationFix;
import unnamed.MapCanvas;
import unnamed.PixelBuffer;
import unnamed.Place;
import unnamed.ShareController;

/** Tracks: record, list, show, import from the URL form, export to files, upload */
public class TracksTest {
	/**
	 * The app of the JVM, shared by every test in the class.
	 */
	static ZalveNexMain app;
	/**
	 * The app's track list and its commands, taken once the grid menu is shown.
	 */
	static ShareController share;
	static File root;
	/**
	 * The fix clock in milliseconds; each fix adds 10000 before use, so time always holds the last
	 * fix's time.
	 */
	static long time = 1200000000000L;

	@BeforeClass
	public static void start() throws Exception {
		// the phone's file system (JSR-75) with one root, e/
		root = new File("target/test-phone");
		// The e directory must exist before the file system maps it as a root.
		new File(root, "e").mkdirs();
		Map<String, String> config = new HashMap<>();
		// The root's path is given with a trailing slash.
		config.put("fsRoot", root.getPath() + "/");
		new FileSystem().registerImplementation(config);
		app = Phone.start();
		Phone.toGrid(app);
		share = app.shareController;
	}

	static void fix(double lon, double lat, double speed, double heading) {
		// Accuracy 30; the time is advanced first, so the first fix is 10 s after the starting
		// value.
		LocationFix fix = new LocationFix(lon, lat, 30, speed, heading, time += 10000);
		fix.valid = true;
		app.mapCanvas.onLocationUpdate(fix);
	}

	/** Records three points and a place as the GPS menu's "record" does, and names the track in the box stopping asks for */
	static GpsTrack record(String name) throws Exception {
		// GpsTrack.saveInterval is static, so this value stays set for tests that follow.
		GpsTrack.saveInterval = 2; // saved on the second point: the third must still join the first two
		app.mapCanvas.toggleTrackRecording();
		GpsTrack track = app.mapCanvas.currentTrack;
		fix(2.33, 48.86, 12.5, 270);
		// A place added between fixes becomes the track's waypoint, read back later as "Stop".
		app.addPlace(new Place("Stop", 2.32f, 48.865f, 15, false));
		fix(2.32, 48.87, 13.5, 280);
		fix(2.31, 48.88, 14.5, 290);
		// The second toggle stops the recording and brings up the box asking for its name.
		app.mapCanvas.toggleTrackRecording();
		Phone.waitFor("the name box", () -> app.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) app.display.getCurrent();
		box.setString(name);
		// The name is confirmed with a command of type OK.
		share.commandAction(new Command("OK", Command.OK, 1), box);
		return track;
	}

	static int row(GpsTrack track) {
		// The track's index in GpsTrack.tracks is used as the list row, so both must hold tracks
		// in the same order; an absent track gives -1.
		int row = GpsTrack.tracks.indexOf(track);
		share.setSelectedIndex(row, true);
		return row;
	}

	@Test
	public void recordsADriveListsItAndReadsItBack() throws Exception {
		GpsTrack track = record("Drive");
		// The row starts with the name, two spaces, then 3 points and 1 place.
		assertTrue(share.getString(row(track)).startsWith("Drive  (3 1 "));

		// Reads the track back from the record store by its id, so the third point, added after
		// the save at the second, must have joined the first two.
		GpsTrack back = new GpsTrack(null, track.recordId);
		assertEquals("Drive", back.name);
		int[] pixels = ((PixelBuffer) back.getTrackLines().firstElement()).pixels;
		// Three points give six ints: index 0 is the first point's y, 1 its x, and 4 the last
		// point's y.
		assertEquals(6, pixels.length);
		assertEquals(48.86, MapCanvas.yToLat(pixels[0]), 1e-3);
		assertEquals(2.33, MapCanvas.xToLon(pixels[1]), 1e-3);
		assertEquals(48.88, MapCanvas.yToLat(pixels[4]), 1e-3);
		assertEquals(14.5, back.speeds[2], 1e-3);
		assertEquals(290, back.course[2], 1e-3);
		// The third point's time is the last fix's time.
		assertEquals(time, back.time[2]);
		assertEquals("Stop", ((Place) back.getWaypoints().elementAt(0)).name);
	}

	@Test
	public void renamesATrackOverTheWholeNameField() throws Exception {
		// A name longer than 32 bytes; renaming to a shorter one must replace the whole stored
		// name and leave nothing of the old one.
		GpsTrack track = record("A drive whose name is longer than 32 bytes");
		row(track);
		share.commandAction(share.renameCommand, share);
		Phone.waitFor("the rename box", () -> app.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) app.display.getCurrent();
		box.setString("Short");
		share.commandAction(new Command("OK", Command.OK, 1), box);
		assertEquals("Short", new GpsTrack(null, track.recordId).name);
	}

	@Test
	public void exportsKmlAndGpxFilesThatParseBack() throws Exception {
		GpsTrack track = record("Export");
		// Exports go to the e/ root of the phone's file system.
		share.rootDir = "e/";
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00")); // GPX times are UTC wherever the phone is
		// Format 0 and format 1 produce Export.kml and Export.gpx, checked below.
		for (int format = 0; format < 2; format++) {
			row(track);
			share.commandAction(share.exportCommand, share); // acts on the selected row
			share.transferList.setSelectedIndex(1, true); // "File System"
			share.commandAction(List.SELECT_COMMAND, share.transferList);
			share.exportFormatList.setSelectedIndex(format, true);
			share.commandAction(List.SELECT_COMMAND, share.exportFormatList);
		}
		TimeZone.setDefault(zone);
		// another program reads them: the line's three points and the place
		File kml = new File(root, "e/Export.kml"), gpx = new File(root, "e/Export.gpx");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml);
		// The line's coordinates, split on spaces, give the three points.
		assertEquals(3, doc.getElementsByTagName("LineString").item(0).getTextContent().trim().split(" ").length);
		assertEquals("Stop", doc.getElementsByTagName("name").item(0).getTextContent());
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx);
		assertEquals(3, doc.getElementsByTagName("trkpt").getLength());
		// The course of the third point is written as a decimal number.
		assertEquals("290.0", doc.getElementsByTagName("course").item(2).getTextContent());
		// The third trkpt's time is the last fix's time in UTC, in ISO-8601 form.
		assertEquals(Instant.ofEpochMilli(time).toString(), doc.getElementsByTagName("time").item(2).getTextContent());
		// and so does the program
		for (File file : new File[] { kml, gpx }) {
			// Both files parsed by the program again: three points and the one place.
			GpsTrack back = new GpsTrack(null, null, new FileInputStream(file), null);
			assertEquals(3, back.getPointCount());
			assertEquals(1, back.waypoints.size());
		}
	}

	@Test
	public void importsTheUrlFormsTrackAndShowsItOnTheMap() throws Exception {
		// Import starts from the tracks list, so that list is shown first.
		share.returnToList();
		share.commandAction(share.importCommand, share);
		share.transferList.setSelectedIndex(2, true); // "Internet"
		share.commandAction(List.SELECT_COMMAND, share.transferList);
		// OK without touching the form loads its preset URL; the loaded track appears last as
		// "Paris drive 10 2 pt".
		share.commandAction(share.okCommand, share.urlForm); // the form's default URL
		Phone.waitFor("the list with the loaded track", () -> app.display.getCurrent() == share
				&& share.getString(share.size() - 1).equals("Paris drive 10 2 pt"));
		GpsTrack track = (GpsTrack) GpsTrack.tracks.lastElement();

		row(track);
		share.commandAction(share.showTrackCommand, share);
		// The map canvas must hold the track as soon as the command runs; the map screen itself is
		// shown later.
		assertTrue(app.mapCanvas.containsTrack(track));
		Phone.waitFor("the map", () -> app.display.getCurrent() == app.mapCanvas.getCanvas());
	}

	@Test
	public void importsAFileChosenInTheDirectorysList() throws Exception {
		// The stub GPX file is copied into e/ before the directory is listed.
		Files.copy(new File("stubs/data/obex/drive.gpx").toPath(), new File(root, "e/drive.gpx").toPath(), StandardCopyOption.REPLACE_EXISTING);
		share.rootDir = "e/";
		// Clearing fileList makes the file chooser build the directory's list again.
		share.fileList = null;
		share.returnToList();
		share.commandAction(share.importCommand, share);
		share.transferList.setSelectedIndex(1, true); // "File System"
		share.commandAction(List.SELECT_COMMAND, share.transferList);
		Phone.waitFor("the directory's files", () -> app.display.getCurrent() == share.fileList);
		for (int i = 0; i < share.fileList.size(); i++) {
			if (share.fileList.getString(i).equals("drive.gpx")) share.fileList.setSelectedIndex(i, true);
		}
		share.commandAction(List.SELECT_COMMAND, share.fileList);
		// the list comes back with the file's track, and no other screen (a track's details) over it
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;) {
			Displayable now = app.display.getCurrent();
			assertTrue(String.valueOf(now), now == share.fileList || now == share);
		}
		Phone.waitFor("the list with the file's track", () -> app.display.getCurrent() == share
				&& "Manhattan drive".equals(((GpsTrack) GpsTrack.tracks.lastElement()).name));
	}

	@Test
	public void uploadsATrackThatTheServerServesBack() throws Exception {
		GpsTrack track = record("Upload");
		row(track);
		share.commandAction(share.exportCommand, share);
		share.transferList.setSelectedIndex(2, true); // "Internet"
		share.commandAction(List.SELECT_COMMAND, share.transferList);

		// The server returns an uploaded track at a URL made from trackerId and the start time in
		// whole seconds; createFromUrl loads it in the background, so ready is polled.
		GpsTrack back = GpsTrack.createFromUrl(null, "http://www.maps.example/map/track/" + share.trackerId + "-"
				+ track.getStartTime() / 1000 + ".kml", null, null);
		Phone.waitFor("the uploaded track", () -> back.ready);
		assertEquals("Upload", back.name);
		assertEquals(3, back.getPointCount());
		assertEquals("Stop", ((Place) back.waypoints.elementAt(0)).name);

		// the upload in segments files a track under its start time too
		GpsTrack segmented = record("Segments");
		// uploadTrack is called directly here, so a sendingAlert is assigned before the call.
		share.sendingAlert = new Alert("Sending...");
		share.uploadTrack(segmented);
		GpsTrack served = GpsTrack.createFromUrl(null, "http://www.maps.example/map/track/" + share.trackerId + "-"
				+ segmented.getStartTime() / 1000 + ".kml", null, null);
		Phone.waitFor("the uploaded track", () -> served.ready);
		assertEquals("Segments", served.name);
	}

	@Test
	public void uploadsALoadedTrackWhileRecordingAndKeepsBothTracksPoints() throws Exception {
		// A long interval, so the recording is not saved midway through this test.
		GpsTrack.saveInterval = 1000;
		app.mapCanvas.toggleTrackRecording();
		GpsTrack recording = app.mapCanvas.currentTrack;
		fix(2.33, 48.86, 12.5, 270);
		GpsTrack loaded = GpsTrack.createFromStream(null, null, new FileInputStream("stubs/data/obex/drive.gpx"), null);
		row(loaded);
		share.commandAction(share.exportCommand, share);
		share.transferList.setSelectedIndex(2, true); // "Internet"
		share.commandAction(List.SELECT_COMMAND, share.transferList);
		// The loaded track as stored must hold its 8 points; the recording's fix must not have
		// joined them.
		assertEquals(8, new GpsTrack(null, loaded.recordId).getPointCount());
		Phone.waitFor("the name box", () -> app.display.getCurrent() instanceof TextBox);
		// The upload asks for a name, and the box is closed without giving one.
		share.commandAction(share.closeCommand, app.display.getCurrent());
		Phone.waitFor("the list", () -> app.display.getCurrent() == share);

		fix(2.32, 48.87, 13.5, 280);
		app.mapCanvas.toggleTrackRecording();
		// The recording keeps both its fixes, one before the upload and one after it.
		assertEquals(2, recording.getPointCount());
		Phone.waitFor("the name box", () -> app.display.getCurrent() instanceof TextBox);
		share.commandAction(share.closeCommand, app.display.getCurrent());
		Phone.waitFor("the list", () -> app.display.getCurrent() == share);
	}
}
