/*
 * Sets the cell properties a phone reports, presses key 0 on the map and checks the position found
 * for that cell, then switches to a cell id whose lookup must report the cell as unknown.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.LocationFix;

public class CellIdTest {
	@Test
	public void key0LocatesThePhoneByItsCellOrSaysTheCellIsUnknown() throws Exception {
		// The Sony Ericsson cell properties as run.sh sets them (cell id and lac in hex)
		System.setProperty("com.sonyericsson.net.cellid", "2B67");
		// Cell id 0x2B67 is 11111 and lac 0x1A2B is 6699, which gives the lookup key of the row
		// named below.
		System.setProperty("com.sonyericsson.net.lac", "1A2B");
		System.setProperty("com.sonyericsson.net.cmcc", "310");
		System.setProperty("com.sonyericsson.net.cmnc", "410");
		ZalveNexMain app = Phone.start();
		app.mapKeyPressed(app.mapCanvas, Canvas.KEY_NUM0);
		// A cell fix is recognised by its accuracy of 10000, so a fix from any other source does
		// not end the wait.
		Phone.waitFor("the cell's position", () -> app.mapCanvas.lastFix != null && app.mapCanvas.lastFix.accuracy == 10000);
		LocationFix fix = app.mapCanvas.lastFix;
		// 310,410,6699,11111 in stubs/data/cells.csv
		assertEquals(37.76420, fix.lat, 1e-4);
		assertEquals(-122.43180, fix.lon, 1e-4);

		System.setProperty("com.sonyericsson.net.cellid", "FFFF");
		app.mapKeyPressed(app.mapCanvas, Canvas.KEY_NUM0);
		Phone.waitFor("the unknown cell", () -> "Cell not found".equals(app.mapCanvas.statusText));
	}
}
