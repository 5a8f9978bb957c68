/*
 * Stand-in for the Flurry analytics agent (an outside service that can't be had here).
 * It keeps the program's calls working and only logs them on standard error.
 */
package com.flurry.agent;

import javax.microedition.lcdui.Displayable;

public class Agent {
	private static void log(String s) {
		System.err.println("[analytics] " + s);
	}

	public static void doStartApp() {
		log("start");
	}

	public static void doPauseApp() {
		log("pause");
	}

	public static void doEndApp() {
		log("end");
	}

	public static void doCountMethod(int id) {
		log("method " + id);
	}

	public static void doAPIUsage(long api) {
		log("api " + api);
	}

	public static void doLogException(Throwable t, long id) {
		log("exception at " + id + ": " + t);
		t.printStackTrace();
	}

	public static <T extends Displayable> T doScreenChanged(T screen) {
		return screen;
	}
}
