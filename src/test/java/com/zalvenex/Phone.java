package com.zalvenex;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import stubs.server.WebServer;
import unnamed.MapCanvas2;
import unnamed.ServerSyncAlert;
import unnamed.TaskThread;

/**
 * Test helper: starts MicroEmulator without a window, with the MIDlet in it as the emulator starts
 * it (its own startApp), once per test JVM, and waits for things the program does.
 */
public class Phone {
	/** The stand-in web server, the emulator's HTTP proxy as in run.sh */
	public static WebServer web;

	public static synchronized ZalveNexMain start() throws Exception {
		return start("");
	}

	/** start() with these lines added to the descriptor, which settings not yet stored fall back to */
	public static synchronized ZalveNexMain start(String jadLines) throws Exception {
		// The emulator starts only once per JVM, so jadLines take effect only on the first call;
		// later calls just wait for the MIDlet already running.
		if (ZalveNexMain.singleton == null) {
			web();
			System.setProperty("java.awt.headless", "true");
			// The descriptor is a temporary copy of phone.jad with jadLines appended; the resource
			// itself is never changed.
			java.nio.file.Path jad = java.nio.file.Files.createTempFile("phone", ".jad");
			jad.toFile().deleteOnExit();
			java.nio.file.Files.write(jad, (new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
					Phone.class.getResource("/phone.jad").toURI()))) + jadLines).getBytes());
			Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
					"--propertiesjad", jad.toString(), "com.zalvenex.ZalveNexMain" });
		}
		// Every call waits, also when another test started the MIDlet and it may still be
		// initialising.
		waitFor("the MIDlet started", () -> ZalveNexMain.singleton != null && ZalveNexMain.singleton.initialized);
		return ZalveNexMain.singleton;
	}

	/** From the start-up alert's OK to the grid menu */
	public static void toGrid(ZalveNexMain app) throws Exception {
		waitFor("the start-up alert", () -> app.display.getCurrent() instanceof ServerSyncAlert);
		ServerSyncAlert alert = (ServerSyncAlert) app.display.getCurrent();
		alert.commandAction(alert.okCommand, alert);
		waitFor("the grid menu", () -> app.display.getCurrent() == app.mapCanvas.getCanvas());
	}

	/** From the start-up alert to the grid menu, and from its Map cell (FIRE) to the map */
	public static void showMap(ZalveNexMain app) throws Exception {
		toGrid(app);
		MapCanvas2.instance.keyPressed(MapCanvas2.instance.getKeyCode(Canvas.FIRE));
	}

	/** Until startApp has returned and the map's panning animation (a TaskThread), which overwrites its centre, has ended */
	public static void waitForPan() throws Exception {
		// Done only when no thread is a TaskThread and no stack has a startApp frame.
		waitFor("the map's pan", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() instanceof TaskThread
				|| java.util.Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("startApp"))));
	}

	public static synchronized WebServer web() throws Exception {
		if (web == null) {
			// The proxy port is read back from the server rather than fixed.
			web = WebServer.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(web.port()));
		}
		return web;
	}

	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		// Gives up after 20 s, polling every 50 ms, so at most about 400 checks.
		long end = System.currentTimeMillis() + 20000;
		// The condition is checked before any sleep, so one already true returns at once; an
		// exception from it ends the wait.
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
}
