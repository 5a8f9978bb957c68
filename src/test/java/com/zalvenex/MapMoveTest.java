package com.zalvenex;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.GridMenu;
import unnamed.MapCanvas2;

public class MapMoveTest {
	/** Keys, touch buttons and drags zoom and pan the map, each by one step */
	@Test
	public void keysButtonsAndDragsZoomAndPan() throws Exception {
		ZalveNexMain app = Phone.start();
		GridMenu map = app.mapCanvas;
		MapCanvas2 canvas = MapCanvas2.instance;
		map.notifyRepaint(false);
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
		map.paint(Image.createImage(map.getWidth2(), map.getHeight2()).getGraphics());
		canvas.pointerPressed(map.buttonBounds[1][0] + 2, 6);
		assertEquals(9, map.getZoom());
		canvas.pointerPressed(map.buttonBounds[2][0] + 2, 6);
		assertEquals(8, map.getZoom());

		// An arrow key moves 20 pixels, once for its press and release; a drag moves the map with the pointer
		int x = map.getCenterX(), y = map.getCenterY();
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
		assertEquals(x + (20 << 9), map.getCenterX());
		canvas.pointerPressed(50, 100);
		canvas.pointerDragged(60, 95);
		assertEquals(x + (10 << 9), map.getCenterX());
		assertEquals(y + (5 << 9), map.getCenterY());
	}
}
