/*
 * Drives the built-in page browser through the My mashups web-page widget, using pages served by
 * the test web server. Helpers open the guide page and, by reflection, reach a screen's command
 * listener and commands, which the MIDP API hides but the emulated phone UI uses. The tests check
 * that links, forms, SMS links and page scripts work. They also check that a failed load shows the
 * error alert and that dismissing it returns to the screen the page was opened from. Each step
 * waits for the display to change, because pages load asynchronously.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import stubs.server.WebServer;

import unnamed.BrowserCanvas;
import unnamed.ListScreen;
import unnamed.MapItem;
import unnamed.MapScreen;

public class BrowserTest {
	/** The web page widget of My mashups, opened: its first page once shown */
	static ListScreen guide(ZalveNexMain app) throws Exception {
		// List 1, item 5 of the grid's map lists, then its fourth entry (index 3), the web-page
		// widget.
		MyMapsTest.openList(app, 1, 5).openPlace(3, true);
		Phone.waitFor("the guide page", () -> app.display.getCurrent() instanceof ListScreen);
		return (ListScreen) app.display.getCurrent();
	}

	/** What the phone's UI reaches and the MIDP API hides: a screen's listener and commands */
	static Object hidden(Displayable screen, String member) throws Exception {
		// The methods are looked up on Displayable itself because the emulator declares them there
		// without making them public.
		Method m = Displayable.class.getDeclaredMethod(member);
		m.setAccessible(true);
		return m.invoke(screen);
	}

	static Displayable select(ZalveNexMain app, List page, int row) throws Exception {
		Displayable before = app.display.getCurrent();
		// The row is selected first, because the browser reads the selected index when it handles
		// SELECT_COMMAND.
		page.setSelectedIndex(row, true);
		((BrowserCanvas) hidden(page, "getCommandListener")).commandAction(List.SELECT_COMMAND, page);
		// An Alert shown in between does not count as the next screen, so the helper waits until a
		// non-alert screen replaces the page.
		Phone.waitFor("the next screen", () -> app.display.getCurrent() != before && !(app.display.getCurrent() instanceof Alert));
		return app.display.getCurrent();
	}

	@Test
	public void aPageShowsItsLinksAndItsFormWhoseSubmitListsPlacesThatOpenOnTheMap() throws Exception {
		ZalveNexMain app = MyMapsTest.gridMenu();
		ListScreen guide = guide(app);
		assertEquals("Paris city guide", guide.getTitle());
		// The guide page is expected to have seven rows, including its form link at 3 and a
		// trailing text row at 6.
		assertEquals(7, guide.size());
		assertEquals("Find a place", guide.getString(3));
		assertEquals("Back returns to the map", guide.getString(6));

		Form find = (Form) select(app, guide, 3);
		assertEquals("Find a place", find.getTitle());
		assertEquals("Search the places of your maps.", ((StringItem) find.get(0)).getText());
		// The form's items are expected in page order: text, map choice, search field, then at
		// index 4 a text item.
		ChoiceGroup map = (ChoiceGroup) find.get(1);
		TextField text = (TextField) find.get(2);
		assertEquals("cafe", text.getString());
		assertEquals("Show Paris", ((StringItem) find.get(4)).getText());

		map.setSelectedIndex(1, true);
		// The field holds two words with a space, and the result title shows them unchanged.
		text.setString("musee rodin"); // two words, sent whole
		// The form's first command is the submit, labelled by the page as Find.
		Command submit = (Command) ((Vector) hidden(find, "getCommands")).elementAt(0);
		assertEquals("Find", submit.getLabel());
		((BrowserCanvas) hidden(find, "getCommandListener")).commandAction(submit, find);
		Phone.waitFor("the places found", () -> app.display.getCurrent() instanceof ListScreen
				&& ((ListScreen) app.display.getCurrent()).getTitle().equals("Found: musee rodin"));
		List found = (List) app.display.getCurrent();
		assertEquals(1, found.size());

		// Its map:// link moves the map there
		assertTrue(select(app, found, 0) == app.mapCanvas.getCanvas());
		// A tolerance of 0.001 degrees allows for the map's position rounding.
		assertEquals(2.3158, app.getMap().getCenterLon(), 0.001);
		assertEquals(48.8553, app.getMap().getCenterLat(), 0.001);
	}

	@Test
	public void aFirstPageThatFailsShowsTheErrorThenTheScreenThePageWasOpenedFrom() throws Exception {
		ZalveNexMain app = MyMapsTest.gridMenu();
		MapScreen screen = MyMapsTest.openList(app, 1, 5);
		MapItem widget = (MapItem) screen.mapList.getItem(3);
		// urlService is copied into url only on the item's first open, so changing it before
		// openPlace makes the first page load fail.
		widget.urlService = widget.urlService.replace("guide.xml", "missing.xml");
		screen.openPlace(3, true);
		Phone.waitFor("the error", () -> app.display.getCurrent() instanceof Alert
				&& "ERROR while loading file".equals(((Alert) app.display.getCurrent()).getTitle()));
		// The alert is dismissed through the emulator's display access, the same path a key press
		// on the alert would take.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, app.display.getCurrent());
		Phone.waitFor("the screen the page was opened from", () -> app.display.getCurrent() == app.mapCanvas.getCanvas());
	}

	@Test
	public void anSmsLinkSendsItsTextAndThePageOfTheLinkStaysInUse() throws Exception {
		File outbox = File.createTempFile("outbox", ".txt");
		// The file is deleted so its length stays 0 until the stub SMS sender creates it, which
		// lets the wait below detect the send.
		outbox.delete();
		System.setProperty("sms.outbox", outbox.getPath());
		ZalveNexMain app = MyMapsTest.gridMenu();
		ListScreen guide = guide(app);
		guide.setSelectedIndex(4, true);
		((BrowserCanvas) hidden(guide, "getCommandListener")).commandAction(List.SELECT_COMMAND, guide);
		Phone.waitFor("the SMS", () -> outbox.length() > 0);
		// Each sent message is expected as the number, a tab, the text and a newline.
		assertEquals("+33612345678\tMeet me at the Eiffel tower\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));

		// A text row after the page's menu is listed too
		List museums = (List) select(app, guide, 2);
		assertEquals("Museums", museums.getTitle());
		assertEquals(6, museums.size());
		assertEquals("Open every day", museums.getString(0));
	}

	@Test
	public void aPagesScriptRunsOnceThePageShows() throws Exception {
		ZalveNexMain app = MyMapsTest.gridMenu();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured with auto-flush so the script's print shows up while the test waits,
		// and finally restores System.out even if the wait fails.
		System.setOut(new PrintStream(printed, true));
		try {
			guide(app);
			Phone.waitFor("the script's output", () -> printed.toString().contains("Museums in this guide: Louvre, Orsay, Pompidou, Rodin"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void aPagesTrailingTextChoicesAndFailuresAndALinkWithALastAmpersand() throws Exception {
		ZalveNexMain app = MyMapsTest.gridMenu();
		Vector<String> asked = new Vector<>();
		// The handler records each request's path and query, so asked.get(0) is the order page and
		// asked.get(1) is the form submission.
		Phone.web.register("pages.example/", ex -> {
			String path = ex.getRequestURI().getRawPath();
			asked.add(path + "?" + ex.getRequestURI().getRawQuery());
			if (path.equals("/order")) {
				// The order page has two checkboxes with the same name, a map link whose query
				// ends with "&", a Send command and text after the last element.
				WebServer.reply(ex, 200, "text/xml", "<page title=\"Order\"><form action=\"http://pages.example/sent\">"
						+ "<input type=\"checkbox\" name=\"with\">milk</input><input type=\"checkbox\" name=\"with\">sugar</input></form>"
						+ "<a href=\"map://?lon=2.2945&amp;lat=48.8584&amp;\">Where</a><command label=\"Send\" href=\"submit\"/>Served hot</page>");
			} else if (path.startsWith("/sent")) {
				// The gauge's max is not a number, so showing this reply is expected to fail with
				// the load error.
				WebServer.reply(ex, 200, "text/xml", "<page title=\"Sent\"><gauge name=\"Done\" max=\"lots\"/></page>");
			} // else the connection drops
		});
		BrowserCanvas browser = (BrowserCanvas) hidden(guide(app), "getCommandListener");
		browser.navigate("http://pages.example/order");
		Phone.waitFor("the order page", () -> app.display.getCurrent() instanceof Form);
		Form order = (Form) app.display.getCurrent();
		// The trailing text is expected as item 2, after the checkbox group and the link.
		assertEquals("Served hot", ((StringItem) order.get(2)).getText());

		// Both choices ticked, sent after a "?"; the reply's bad gauge, then a dropped connection, show the error
		((ChoiceGroup) order.get(0)).setSelectedFlags(new boolean[] { true, true });
		browser.commandAction((Command) ((Vector) hidden(order, "getCommands")).elementAt(0), order);
		// On the first pass the error comes from the submitted form's reply; on the second, from a
		// path the handler leaves unanswered, so the connection drops.
		for (String failing : new String[] { null, "http://pages.example/down" }) {
			if (failing != null) {
				browser.navigate(failing);
			}
			Phone.waitFor("the error", () -> app.display.getCurrent() instanceof Alert
					&& "ERROR while loading file".equals(((Alert) app.display.getCurrent()).getTitle()));
			MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, app.display.getCurrent());
			Phone.waitFor("the order page again", () -> app.display.getCurrent() == order);
		}
		// Both ticked boxes must be sent as repeated pairs after a "?".
		assertEquals("/sent?with=milk&with=sugar", asked.get(1));

		// A null command together with the link item activates the link, whose trailing "&" must
		// not stop the map from moving.
		browser.commandAction(null, order.get(1));
		Phone.waitFor("the map at the link's place", () -> app.display.getCurrent() == app.mapCanvas.getCanvas()
				&& Math.abs(app.getMap().getCenterLon() - 2.2945) < 0.001);
	}
}
