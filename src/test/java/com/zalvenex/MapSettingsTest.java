package com.zalvenex;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.MapCanvas2;

public class MapSettingsTest {
	/** The map source and position come back from the settings, and leaving the program stores them again */
	@Test
	public void sourceAndPositionAreKeptInTheSettings() throws Exception {
		// Settings the program has not stored fall back to the descriptor: there a former run's curMap and LastPos
		ZalveNexMain app = Phone.start("curMap: OpenStreetMap\nLastPos: 2.35 48.85 12 OpenStreetMap\n");
		assertEquals("OpenStreetMap", app.mapCanvas.getCurrentSource().getText());
		assertEquals(12, app.mapCanvas.getZoom());
		// a near position is reached by a short panning animation
		Phone.waitForPan();
		assertEquals(2.35, app.mapCanvas.getCenterLon(), 0.001);
		assertEquals(48.85, app.mapCanvas.getCenterLat(), 0.001);

		// Choose Google satellite in the map type list, move east, leave: the next start reads these back
		List types = app.mapCanvas.getMapTypeList();
		// Index 3 of the map type list is Google satellite, which is stored as GoogleSat.
		types.setSelectedIndex(3, true);
		app.mapCanvas.commandAction(List.SELECT_COMMAND, types);
		app.mapCanvas.showGrid(false);
		MapCanvas2.instance.keyPressed(MapCanvas2.instance.getKeyCode(Canvas.RIGHT));
		MapCanvas2.instance.keyReleased(MapCanvas2.instance.getKeyCode(Canvas.RIGHT));
		float lon = app.mapCanvas.getCenterLon();
		// Leaving writes curMap and LastPos to the settings.
		app.destroyApp(true);
		assertEquals("GoogleSat", app.settings.getString("curMap", null));
		// Moved far off first, so the zoom and centre checked below can only come from the stored
		// LastPos.
		app.mapCanvas.gotoLonLatZoom(0, 0, 3);
		Phone.waitForPan();
		app.mapCanvas.loadPosition(app.settings.getString("LastPos", null));
		assertEquals(12, app.mapCanvas.getZoom());
		assertEquals(lon, app.mapCanvas.getCenterLon(), 0.0001);
		assertEquals(48.85, app.mapCanvas.getCenterLat(), 0.001);
	}

	/** File access refused when the directory browser first lists the roots: its error is shown */
	@Test
	public void theDirectoryBrowserShowsThatFileAccessIsRefused() throws Exception {
		// the same descriptor as the test above, whichever of them starts the phone
		ZalveNexMain app = Phone.start("curMap: OpenStreetMap\nLastPos: 2.35 48.85 12 OpenStreetMap\n");
		// FileSystemRegistry's static impl is swapped for a proxy that throws SecurityException on
		// every call, so listing the roots is refused.
		Field registry = FileSystemRegistry.class.getDeclaredField("impl");
		registry.setAccessible(true);
		Object roots = registry.get(null);
		registry.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { registry.getType() }, (proxy, method, args) -> {
			throw new SecurityException("refused");
		}));
		try {
			app.showMapSettings();
			// Form item 2 is the item the browse command is sent for.
			app.commandAction(new Command("browse", Command.ITEM, 0), app.mapSettingsForm.get(2));
			Phone.waitFor("the error", () -> app.display.getCurrent() instanceof Alert
					&& ((Alert) app.display.getCurrent()).getTitle().equals("Error"));
		} finally {
			// Restored in finally, so later tests in the same JVM list the real roots again, even
			// if the wait fails.
			registry.set(null, roots);
		}
	}
}
