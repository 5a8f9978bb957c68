/*
 * Moves the map, calls exit and waits for the emulator's current MIDlet to change. It then reads
 * record 1 of the GPS Recorder store as a count followed by UTF key and value pairs, and checks
 * the LastPos entry.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.ServerSyncAlert;

public class ExitTest {
	/** exit() is also what ServerSyncAlert calls for a forced update */
	@Test
	public void exitSavesThePositionAndEndsTheMidlet() throws Exception {
		ZalveNexMain app = Phone.start();
		Phone.toGrid(app);
		app.mapCanvas.gotoLonLatZoom(2.3255f, 48.864f, 12);

		app.exit();
		Phone.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != app);

		RecordStore store = RecordStore.openRecordStore("GPS Recorder", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		Hashtable<String, String> saved = new Hashtable<>();
		for (int n = in.readInt(); n > 0; n--) {
			saved.put(in.readUTF(), in.readUTF());
		}
		// LastPos holds lon, lat and zoom separated by spaces, here 2.3255 48.864 12.
		String[] pos = saved.get("LastPos").split(" ");
		assertEquals(2.3255, Float.parseFloat(pos[0]), 0.001);
		assertEquals(48.864, Float.parseFloat(pos[1]), 0.001);
		assertEquals("12", pos[2]);
	}
}
