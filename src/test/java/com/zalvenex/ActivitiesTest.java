/*
 * Checks the photo stream reached from the grid menu. Two photos are uploaded, one public and one
 * private, and only the public one may be listed after cell 8 is tapped. A third upload followed
 * by the menu's refresh command must put the new photo first. Select must centre the map on that
 * photo. Moving past the last row and selecting must leave the stream as the current game.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.MapCanvas2;
import unnamed.MenuCommand;
import unnamed.PhotoUploader;
import unnamed.Place;
import unnamed.PlaceList;

public class ActivitiesTest {
	@Test
	public void listsThePublicPhotosNotThePrivateOnesRefreshesAndCentresTheMapOnTheSelectedOne() throws Exception {
		ZalveNexMain app = Phone.start();
		Phone.toGrid(app);
		byte[] jpeg = Files.readAllBytes(Paths.get("stubs/data/camera.jpg"));
		PhotoUploader uploader = new PhotoUploader(app.settings, 7);
		// The last argument marks the photo public (true) or private (false); the 7 given to the
		// uploader is used as it stands.
		assertNotNull(uploader.upload(jpeg, "Sunny house", "on the hill", 48.1, 11.5, "house", true));
		assertNotNull(uploader.upload(jpeg, "Secret", "mine only", 48.2, 11.6, "", false));

		// Grid cell 8, tapped at the top of its row (the rows share the height above the label's two lines)
		MapCanvas2.instance.pointerPressed(app.mapCanvas.getWidth() * 5 / 6,
				(app.mapCanvas.getHeight() - app.mapCanvas.lineHeight * 2) / 3 * 2 + 1);
		PlaceList places = app.streamMenu.places;
		// The stream loads asynchronously, so the test waits for the list's ready flag before
		// counting.
		Phone.waitFor("the stream", () -> places.ready);
		assertEquals(1, places.getCount());
		assertEquals("Sunny house", ((Place) places.getItem(0)).name);

		assertNotNull(uploader.upload(jpeg, "Lake", "at dawn", 47.5, 12.0, "", true));
		app.mapCanvas.activateItem(8);
		// The stream menu is expected to hold exactly three commands, the third being refresh.
		assertEquals(3, app.streamMenu.menu.commands.size());
		MenuCommand refresh = (MenuCommand) app.streamMenu.menu.commands.elementAt(2);
		assertEquals("refresh", refresh.getLabel());
		// The listener is called directly with the menu's return screen, as activating the row
		// would do.
		app.streamMenu.menu.listener.commandAction(refresh, app.streamMenu.menu.returnScreen);
		Phone.waitFor("the refreshed stream", () -> places.getCount() == 2);
		// After the refresh, the newest upload is expected at index 0, ahead of the earlier public
		// photo.
		assertEquals("Lake", ((Place) places.getItem(0)).name);

		// FIRE acts on the selected row, which is expected to be the Lake photo at 47.5, 12.0.
		MapCanvas2.instance.keyPressed(MapCanvas2.instance.getKeyCode(Canvas.FIRE));
		Phone.waitFor("the map on the lake", () -> Math.abs(app.mapCanvas.getCenterLon() - 12.0) < 0.01
				&& Math.abs(app.mapCanvas.getCenterLat() - 47.5) < 0.01);

		// Down goes one past the last row (the list panel's "More" row): select there does nothing
		app.mapCanvas.activateItem(8);
		for (int key : new int[] { Canvas.DOWN, Canvas.DOWN, Canvas.FIRE }) {
			MapCanvas2.instance.keyPressed(MapCanvas2.instance.getKeyCode(key));
		}
		// Select on the row past the end must not leave the stream for another game.
		assertSame(app.streamMenu, MapCanvas2.instance.getGame());
	}
}
