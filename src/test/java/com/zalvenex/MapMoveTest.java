package com.zalvenex;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.GridMenu;
import unnamed.MapCanvas2;
import unnamed.MapMarker;
import unnamed.Place;

public class MapMoveTest {
	/** Keys, touch buttons and drags zoom and pan the map, each by one step */
	@Test
	public void keysButtonsAndDragsZoomAndPan() throws Exception {
		ZalveNexMain app = Phone.start();
		GridMenu map = app.mapCanvas;
		MapCanvas2 canvas = MapCanvas2.instance;
		map.showGrid(false);
		Phone.waitForPan();
		map.gotoLonLatZoom(10, 45, 8);

		// '3' frames the zoom, which applies after a second without keys
		canvas.keyPressed('3');
		canvas.keyReleased('3');
		Phone.waitFor("zoom 9", () -> map.getZoom() == 9);
		// '1' zooms out at once
		canvas.keyPressed('1');
		canvas.keyReleased('1');
		assertEquals(8, map.getZoom());

		// The touch buttons "+" and "-"
		map.paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics());
		canvas.pointerPressed(map.buttonBounds[1][0] + 2, 6);
		assertEquals(9, map.getZoom());
		canvas.pointerPressed(map.buttonBounds[2][0] + 2, 6);
		assertEquals(8, map.getZoom());

		// An arrow key moves 20 pixels, once for its press and release; a drag moves the map with the pointer
		int x = map.getCenterX(), y = map.getCenterY();
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
		// At zoom 8, one screen pixel is 1 << 9 = 512 centre units, so 20 pixels are 20 << 9 =
		// 10240.
		assertEquals(x + (20 << 9), map.getCenterX());
		canvas.pointerPressed(50, 100);
		canvas.pointerDragged(60, 95);
		// Dragging 10 right and 5 up moves the centre 10 left and 5 down. That gives 20 - 10 = 10
		// pixels right of x, and y + 5.
		assertEquals(x + (10 << 9), map.getCenterX());
		assertEquals(y + (5 << 9), map.getCenterY());
	}

	/** A marker's image still loading is not loaded again by the next repaint */
	@Test
	public void aMarkerLoadsItsImageOnce() throws Exception {
		GridMenu map = Phone.start().mapCanvas;
		Graphics g = Image.createImage(map.getWidth(), map.getHeight()).getGraphics();
		MapMarker marker = new MapMarker();
		marker.imageUrl = "/pin_red.png";
		marker.loadCount = 3; // three images already loading: this one waits its turn
		Place place = new Place(10, 45);
		marker.drawMarker(g, place, map);
		// With loadCount at 3 the loader waits, so it is still running when the second repaint
		// comes.
		Phone.waitFor("its loader", () -> loaders() == 1);
		marker.drawMarker(g, place, map);
		Thread.sleep(300);
		// The second repaint must not start another loader while the first one waits.
		assertEquals(1, loaders());
		// Freeing the slots lets the waiting loader go on and set the icon.
		marker.loadCount = 0;
		Phone.waitFor("its image", () -> marker.icon != null);
	}

	/**
	 * Counts live threads whose stack is inside MapMarker.run, which are the marker image loaders.
	 */
	static long loaders() {
		return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s)
				.anyMatch(e -> e.getClassName().equals(MapMarker.class.getName()) && e.getMethodName().equals("run"))).count();
	}
}
