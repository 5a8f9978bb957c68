/*
 * Two tests share one emulated Bluetooth setup, built once before them. An emulator registry is
 * started on a free port, and a peer JVM is launched that keeps received files in an inbox and
 * pushes a GPX file. The app is then started and its share controller is driven through its lists
 * with commandAction. The static fields hold the app, the controller, the peer process and the
 * inbox for both tests, and the peer is killed after the class.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.obex.Air;
import unnamed.DeviceSearchScreen;
import unnamed.GpsTrack;
import unnamed.ServerSyncAlert;
import unnamed.ShareController;
import unnamed.Utils;

/** Tracks over Bluetooth (OBEX push on BlueCove's emulated stack) with the stand-in peer in its own JVM, as run.sh has it */
public class ObexTest {
	static ZalveNexMain app;
	static ShareController share;
	static Process peer;
	static File inbox;

	@BeforeClass
	public static void start() throws Exception {
		// The port is read and its probing socket closed, so Air can bind the registry to it next.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Air.main(new String[] { "" + port });
		// Set before Phone.start, so the app's BlueCove stack talks to the same emulator registry
		// as the peer.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
		inbox = new File("target/test-obex");
		File log = new File("target/obex-peer.log");
		log.delete();
		// The peer gets the same stack settings and class path, the inbox directory and the GPX
		// file it pushes, and its output goes to the log polled below.
		peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dbluecove.stack=emulator",
				"-Dbluecove.emu.rmiRegistryPort=" + port, "-cp", System.getProperty("java.class.path"), "stubs.obex.ObexPeer",
				inbox.getPath(), "stubs/data/obex/drive.gpx").redirectErrorStream(true).redirectOutput(log).start();
		// The "[obex] peer" line in the log shows the peer is up before the app starts.
		Phone.waitFor("the peer", () -> log.exists() && new String(Files.readAllBytes(log.toPath())).contains("[obex] peer"));
		app = Phone.start();
		Phone.waitFor("the start-up alert", () -> app.display.getCurrent() instanceof ServerSyncAlert);
		share = app.shareController;
	}

	@AfterClass
	public static void stop() {
		peer.destroyForcibly();
	}

	@Test
	public void sendsATrackAsGpxToThePeer() throws Exception {
		File received = new File(inbox, "Paris drive.gpx");
		received.delete();
		GpsTrack track = GpsTrack.createFromUrl(null, "http://www.maps.example/map/testMap.xml", null, null);
		Phone.waitFor("the track", () -> track.ready);
		share.setSelectedIndex(GpsTrack.tracks.indexOf(track), true);
		// Export leads to the transfer list and then the format list, and the two selections after
		// it start the device search.
		share.commandAction(share.exportCommand, share);
		share.transferList.setSelectedIndex(0, true); // "Bluetooth"
		share.commandAction(List.SELECT_COMMAND, share.transferList);
		share.exportFormatList.setSelectedIndex(1, true); // GPX
		share.commandAction(List.SELECT_COMMAND, share.exportFormatList);

		Phone.waitFor("the devices found", () -> app.display.getCurrent() instanceof DeviceSearchScreen
				&& ((DeviceSearchScreen) app.display.getCurrent()).state == 2);
		DeviceSearchScreen devices = (DeviceSearchScreen) app.display.getCurrent();
		assertEquals(1, devices.size()); // the peer
		devices.setSelectedIndex(0, true);
		devices.commandAction(List.SELECT_COMMAND, devices);
		Phone.waitFor("the peer to keep the track", () -> ShareController.obexForm.infoItem.getText().equals("Track sent"));
		// The file the peer stored is parsed back, and all ten track points must be in it.
		assertEquals(10, new GpsTrack(null, null, new FileInputStream(received), null).getPointCount());
	}

	@Test
	public void receivesTheTrackThePeerPushesOnAPhoneWithoutFileSystem() throws Exception {
		// Without a file connection the transfer list is built with other entries, so it is
		// cleared first to make chooseTransfer rebuild it. The flag is set back right after the
		// selection.
		Utils.hasFileConnection = false; // the list offers "Bluetooth", "Internet"
		share.transferList = null;
		share.chooseTransfer(true);
		share.transferList.setSelectedIndex(0, true);
		share.commandAction(List.SELECT_COMMAND, share.transferList);
		Utils.hasFileConnection = true;

		// The pushed track is appended, so the share list's last entry shows its label.
		Phone.waitFor("the pushed track in the list", () -> app.display.getCurrent() == share
				&& share.getString(share.size() - 1).equals("drive.gpx 8 1 pt"));
		GpsTrack track = (GpsTrack) GpsTrack.tracks.lastElement();
		assertEquals(1, track.getTrackLines().size());
	}
}
