package com.zalvenex;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;

import org.junit.Test;

import unnamed.LanguageLabels;

public class NavizonTest {
	/** Its start shows two alerts back to back (the host fix in stubs.HostFix): one OK leads back to the map */
	@Test
	public void startingGpsWithNavizonReturnsToTheMapAfterOneOk() throws Exception {
		ZalveNexMain app = Phone.start();
		Phone.showMap(app);
		ZalveNexMain.m_useNavizon = true;
		app.startGPS();
		// With m_useNavizon set, startGPS reads the NMEA feed from this fixed local socket.
		assertEquals("socket://127.0.0.1:6284", app.urlGPS);
		Phone.waitFor("the second alert", () -> app.display.getCurrent() instanceof Alert
				&& ((Alert) app.display.getCurrent()).getString().equals(LanguageLabels.getLabel(19)));
		// the OK of an alert without commands of its own
		Field ok = Alert.class.getDeclaredField("defaultListener");
		ok.setAccessible(true);
		((CommandListener) ok.get(null)).commandAction(Alert.DISMISS_COMMAND, app.display.getCurrent());
		Phone.waitFor("the map", () -> app.display.getCurrent() == app.mapCanvas.getCanvas());
		// After half a second the map must still be showing, not another alert.
		Thread.sleep(500);
		assertEquals(app.mapCanvas.getCanvas(), app.display.getCurrent());
	}
}
