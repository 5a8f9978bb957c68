package com.zalvenex;

import java.util.concurrent.Callable;

import org.microemu.app.Headless;

import stubs.server.WebServer;

/**
 * Test helper: starts MicroEmulator without a window, with the MIDlet in it as the emulator starts
 * it (its own startApp), once per test JVM, and waits for things the program does.
 */
public class Phone {
	/** The stand-in web server, the emulator's HTTP proxy as in run.sh */
	public static WebServer web;

	public static synchronized ZalveNexMain start() throws Exception {
		if (ZalveNexMain.singleton == null) {
			web();
			System.setProperty("java.awt.headless", "true");
			String jad = new java.io.File(Phone.class.getResource("/phone.jad").toURI()).getPath();
			Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
					"--propertiesjad", jad, "com.zalvenex.ZalveNexMain" });
		}
		waitFor("the MIDlet started", () -> ZalveNexMain.singleton != null && ZalveNexMain.singleton.initialized);
		return ZalveNexMain.singleton;
	}

	public static synchronized WebServer web() throws Exception {
		if (web == null) {
			web = WebServer.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(web.port()));
		}
		return web;
	}

	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
}
