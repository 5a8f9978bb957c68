package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.MapCanvas2;
import unnamed.MapItem;
import unnamed.MapScreen;
import unnamed.Place;

public class MyMapsTest {
	static boolean started;

	/** Starts the program and passes the start-up alert to the grid menu, as a user does, once per JVM */
	static ZalveNexMain gridMenu() throws Exception {
		ZalveNexMain app = Phone.start();
		// The start-up alert is passed only once per JVM. Later calls reuse the running program as
		// it is.
		if (!started) {
			Phone.toGrid(app);
			started = true;
		}
		return app;
	}

	/** Grid cell 0 or 1: a new list screen (as for a new user) once the server's list is in */
	static MapScreen openList(ZalveNexMain app, int cell, int items) throws Exception {
		// Cleared so the screen read after activateItem is the one it creates, not one left from
		// an earlier test.
		app.mapLoader = app.mashupLoader = null;
		app.mapCanvas.activateItem(cell);
		MapScreen screen = cell == 0 ? app.mapLoader : app.mashupLoader;
		Phone.waitFor("the list", () -> screen.mapList.getCount() == items);
		// The list screen must be the one MapCanvas2 now shows.
		assertSame(screen, MapCanvas2.instance.getGame());
		return screen;
	}

	@Test
	public void myMapsShowsTheServersListAndItsSubList() throws Exception {
		MapScreen screen = openList(gridMenu(), 0, 3);
		MapItem museums = (MapItem) screen.mapList.getItem(0);
		assertEquals("Paris museums", museums.name);
		assertEquals(5, museums.placeCount);

		// The panel draws the rows: the focused first one on grey
		Image shot = Image.createImage(MapCanvas2.instance.getWidth(), MapCanvas2.instance.getHeight());
		screen.paint(shot.getGraphics());
		int[] pixel = new int[1];
		// A pixel 20 in from the right and the top lies in the first, focused row.
		shot.getRGB(pixel, 0, 1, shot.getWidth() - 20, 20, 1, 1);
		// Alpha is masked off, so only the RGB grey is compared.
		assertEquals(0x909090, pixel[0] & 0xffffff);

		// The third row links to another list, which takes the panel's place
		screen.openPlace(2, true);
		Phone.waitFor("the sub-list", () -> screen.mapList.getCount() == 1);
		// The sub-list takes the place of the old list as the same panel's model.
		assertSame(screen.mapList, screen.listPanel.getModel());
		assertEquals("Seine bridges", ((MapItem) screen.mapList.getItem(0)).name);
	}

	@Test
	public void aMapOpenedFromItsDescriptionShowsItsPlacesOnTheMap() throws Exception {
		ZalveNexMain app = gridMenu();
		MapScreen screen = openList(app, 0, 3);
		screen.onResponse(null); // the list panel's select on its first row
		Phone.waitFor("the map's description", () -> app.display.getCurrent() instanceof Form);
		Form description = (Form) app.display.getCurrent();
		assertEquals("Paris museums", description.getTitle());

		screen.commandAction(screen.viewCommand, description);
		Phone.waitFor("the map's places on the map", () -> app.getMap().mapPoints.size() == 5
				&& app.display.getCurrent() == app.mapCanvas.getCanvas());
		assertEquals("Louvre", ((Place) app.getMap().mapPoints.elementAt(0)).name);
	}
}
