/*
 * Sends a recommendation through Help > Recommend and checks the SMS line written to the file
 * named by the sms.outbox property, and that the nick is kept in settings.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.RecommendForm;

public class RecommendTest {
	@Test
	public void recommendationSmsReachesTheOutbox() throws Exception {
		File outbox = File.createTempFile("outbox", ".txt");
		// The temporary file is deleted so that its length reads 0 until the SMS is written; the
		// wait below relies on that.
		outbox.delete();
		System.setProperty("sms.outbox", outbox.getPath());
		ZalveNexMain app = Phone.start();
		Phone.toGrid(app);

		// Help > Recommend, then the number and the nick
		app.commandAction(app.helpCommand, app.mapCanvas.getCanvas());
		// Row 1 of the help menu is Recommend.
		app.menuList.setSelectedIndex(1, true);
		app.commandAction(List.SELECT_COMMAND, app.menuList);
		RecommendForm form = app.nickForm;
		form.phoneField.setString("0612345678");
		form.fromField.setString("Ana");
		app.commandAction(form.okCommand, form);

		Phone.waitFor("the SMS", () -> outbox.length() > 0);
		// One line per message: the number, a tab, the text ending with the app's userId, then a
		// newline.
		assertEquals("0612345678\tYour friend Ana love this GoogleMap interface for mobile phone, and would like to"
				+ " download it at: http://mob.maps.example/w/?from=" + app.userId + "\n",
				new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
		assertEquals("Ana", app.settings.getString("nick", null));
	}
}
