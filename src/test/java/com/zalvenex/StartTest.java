/*
 * Starts the app, confirms the start-up alert, and checks that the grid menu's canvas is shown and
 * its labels load. Then the left soft key opens the menu bar, and FIRE on the bar's first row,
 * Places, closes the bar and leads to the places list.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.LanguageLabels;
import unnamed.MapCanvas2;
import unnamed.MenuCommand;
import unnamed.ServerSyncAlert;

public class StartTest {
	@Test
	public void startsThroughTheStartUpAlertToTheGridMenuAndItsSoftKeyMenu() throws Exception {
		ZalveNexMain app = Phone.start();
		Phone.waitFor("the start-up alert", () -> app.display.getCurrent() instanceof ServerSyncAlert);
		ServerSyncAlert alert = (ServerSyncAlert) app.display.getCurrent();
		alert.commandAction(alert.okCommand, alert);

		Phone.waitFor("the grid menu", () -> app.display.getCurrent() == app.mapCanvas.getCanvas());
		MapCanvas2 canvas = MapCanvas2.instance;
		// The canvas singleton's game must be the app's own mapCanvas.
		assertSame(app.mapCanvas, canvas.game);
		// A label id that cannot be resolved comes back starting with "Label error".
		assertFalse(LanguageLabels.getLabel(137).startsWith("Label error"));

		// Left soft key opens the menu; FIRE on its first row (Places) reaches the places list.
		canvas.keyPressed(-6);
		assertTrue(canvas.menuBar.visible);
		assertEquals(app.placesCommand, (MenuCommand) canvas.menuBar.commands.elementAt(0));
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		// The bar closes at once on FIRE; the places list appears later, so it is waited for.
		assertFalse(canvas.menuBar.visible);
		Phone.waitFor("the places list", () -> app.display.getCurrent() == app.placesList);
	}
}
