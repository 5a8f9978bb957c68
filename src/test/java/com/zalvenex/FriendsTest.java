/*
 * Checks account login and the friends screen against the friends and sync services; the other
 * phone's side is played by plain HTTP requests through other. login drives the account form and
 * returns the alert's text once the alert's gauge is gone. friends creates a request in each
 * direction before logging in, and rows renders the list as text for polling. The MIDlet starts
 * once, with its start-up ServerSyncAlert dismissed, and tests use different names because
 * accounts persist across tests. press finds a soft key by label and calls the displayable's
 * listener directly.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.FriendService;
import stubs.server.SyncService;
import stubs.server.WebServer;
import unnamed.FriendsScreen;
import unnamed.PasswordEncoder;
import unnamed.Place;
import unnamed.ServerSyncAlert;

/** Account and friends: the phone's FriendsScreen against the stand-in server, the other phone by plain requests */
public class FriendsTest {
	static ZalveNexMain app;

	@BeforeClass
	public static void start() throws Exception {
		app = Phone.start();
		// The first screen after start-up is a ServerSyncAlert, and it must be dismissed before
		// any command.
		press(shown(ServerSyncAlert.class), "OK");
	}

	/** Settings, My account: the register form filled in and confirmed; the start-up alert's answer */
	static String login(String name, String password) throws Exception {
		app.commandAction(app.friendsListCommand, app.mapCanvas.getCanvas());
		// Items 1 and 2 of the form take the name and password.
		Form form = shown(Form.class);
		((TextField) form.get(1)).setString(name);
		((TextField) form.get(2)).setString(password);
		press(form, "OK");
		ServerSyncAlert alert = shown(ServerSyncAlert.class);
		// the gauge goes when the answer has been read, stored and shown
		Phone.waitFor("the login answer", () -> alert.getIndicator() == null);
		press(alert, "OK");
		// until the map is current, a later shown(Alert.class) would find this alert
		Phone.waitFor("the alert dismissed", () -> app.display.getCurrent() != alert);
		// The text returned, for example Wrong password for cid, is what refusesAWrongPassword
		// compares.
		return alert.getString();
	}

	@SuppressWarnings("unchecked")
	static <T> T shown(Class<T> type) throws Exception {
		// Polls until the current screen is of the requested type, then casts and returns whatever
		// is current.
		Phone.waitFor("a " + type.getSimpleName(), () -> type.isInstance(app.display.getCurrent()));
		return (T) app.display.getCurrent();
	}

	/** A soft key of the displayable, as the emulator delivers it */
	static void press(Displayable d, String label) throws Exception {
		// getCommands and getCommandListener are reached by reflection with setAccessible; the
		// listener is then called on the calling thread, as a soft key would call it.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
				return;
			}
		}
		// A missing label fails the test instead of doing nothing.
		throw new AssertionError("no command " + label);
	}

	/** The friends list's rows, one a line; none while the list is being rebuilt */
	static String rows() {
		StringBuilder s = new StringBuilder();
		try {
			// Row 0 is skipped because it is the status line that
			// autoUpdateRunsOnceWhenOKIsPressedAgain reads; each later row is added with a
			// newline.
			for (int i = 1; i < app.friendsScreen.size(); i++) {
				s.append(app.friendsScreen.getString(i)).append('\n');
			}
		} catch (IndexOutOfBoundsException rebuilding) {
			return "";
		}
		return s.toString();
	}

	static void select(String row) {
		for (int i = 0; i < app.friendsScreen.size(); i++) {
			// The prefix match lets lea find a row such as lea at followed by a position; the
			// first matching row wins.
			if (app.friendsScreen.getString(i).startsWith(row)) {
				app.friendsScreen.setSelectedIndex(i, true);
				return;
			}
		}
		throw new AssertionError(row + " not in\n" + rows());
	}

	/** A request of another phone to the friends service */
	static String other(String request) throws Exception {
		try (InputStream in = new URL("http://mob.friendmap.example/user/" + request).openStream()) {
			// The \A delimiter makes next() return the whole body as a single token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** The phone logged in as name, which other (another phone's account) asked and which asked other */
	static int friends(String name, String other) throws Exception {
		// Both accounts are made on the service directly; name's account stores the encoded form
		// of pw, so the phone's login below matches it.
		int id = FriendService.login(-1, name, PasswordEncoder.encode("pw"));
		int otherId = FriendService.login(-1, other, "x");
		// Two addFriend calls, each naming the other, leave a request in both directions; the wait
		// then expects other under Friends, directly followed by Friends requested.
		other("addFriend?id=" + otherId + "&from=mobile&name=" + name);
		other("addFriend?id=" + id + "&from=mobile&name=" + other);
		login(name, "pw");
		Phone.waitFor("the friends list", () -> rows().startsWith("--- Friends ---\n" + other + "\n--- Friends requested"));
		return otherId;
	}

	@Test
	public void registersThenLogsInAgain() throws Exception {
		login("ann", "secret");
		int ann = app.getId();
		assertEquals(ann, FriendService.login(-1, "ann", PasswordEncoder.encode("secret")));
		login("ben", "other");
		assertNotEquals(ann, app.getId());
		login("ann", "secret");
		assertEquals(ann, app.getId());
	}

	@Test
	public void refusesAWrongPassword() throws Exception {
		login("cid", "secret");
		login("dot", "other");
		int dot = app.getId();
		assertEquals("Wrong password for cid", login("cid", "wrong"));
		assertEquals(dot, app.getId());
	}

	@Test
	public void aRequestAcceptedMakesFriendsOnBothSides() throws Exception {
		int eve = FriendService.login(-1, "eve", "x");
		FriendService.login(-1, "fay", PasswordEncoder.encode("pw"));
		// Eve asks fay from the other phone, so fay's list shows eve under Requests received.
		assertEquals("OK: fay added", other("addFriend?id=" + eve + "&from=mobile&name=fay"));
		login("fay", "pw");
		Phone.waitFor("eve's request", () -> rows().endsWith("--- Requests received ---\neve\n--- Friends Blocked ---\n"));
		select("eve");
		press(app.friendsScreen, "Add friend");
		Phone.waitFor("eve as a friend", () -> rows().startsWith("--- Friends ---\neve\n"));
		// Afterwards the reply puts fay in the first of the four semicolon-separated groups on
		// eve's side.
		assertEquals("OK\nfay;;;", other("getFriendsList?id=" + eve));
	}

	@Test
	public void removesAFriendAfterConfirming() throws Exception {
		int hal = friends("gus", "hal");
		select("hal");
		press(app.friendsScreen, "Remove friend");
		// Removing a friend asks for confirmation in an Alert, and its OK carries out the removal.
		press(shown(Alert.class), "OK");
		Phone.waitFor("hal removed", () -> rows().startsWith("--- Friends ---\n--- Friends requested"));
		// After the removal, all of hal's groups are empty.
		assertEquals("OK\n;;;", other("getFriendsList?id=" + hal));
	}

	@Test
	public void blocksAFriend() throws Exception {
		int jon = friends("ian", "jon");
		select("jon");
		press(app.friendsScreen, "Block");
		Phone.waitFor("jon blocked", () -> rows().endsWith("--- Friends Blocked ---\njon\n"));
		// On jon's side, ian moves to the second group.
		assertEquals("OK\n;ian;;", other("getFriendsList?id=" + jon));
	}

	@Test
	public void locatesAFriendAndCentresTheMapOnThem() throws Exception {
		int lea = friends("kim", "lea");
		// lea reports a position as the other phone, so Locate has one to show.
		other("locateMe/" + lea + "?showLastLocations=true&lon=2.35&lat=48.85&alt=0&speed=0&dir=0&getFriends=true");
		app.showFriends();
		press(app.friendsScreen, "Locate");
		Phone.waitFor("lea's position", () -> rows().startsWith("--- Friends ---\nlea at "));
		select("lea");
		// Selecting the located row must centre the map on lea within 0.01 degrees.
		app.friendsScreen.commandAction(List.SELECT_COMMAND, app.friendsScreen);
		Phone.waitFor("the map on lea", () -> Math.abs(app.mapCanvas.getCenterLon() - 2.35) < 0.01
				&& Math.abs(app.mapCanvas.getCenterLat() - 48.85) < 0.01);
	}

	/** Friends' Settings: auto-update ticked or not, then OK */
	static void autoUpdate(boolean on) throws Exception {
		press(app.friendsScreen, "Settings");
		Form form = shown(Form.class);
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, on);
		press(form, "OK");
		// Waits for the form to go so that the next press acts on the friends screen.
		Phone.waitFor("the friends list", () -> app.display.getCurrent() != form);
	}

	@Test
	public void autoUpdateRunsOnceWhenOKIsPressedAgain() throws Exception {
		app.showFriends();
		// Clearing the status lets the wait below see a new Positions updated.
		app.friendsScreen.setStatus("");
		autoUpdate(true);
		// Pressing OK a second time while auto-update is already on must not start a second
		// updater.
		autoUpdate(true);
		Phone.waitFor("the first update", () -> app.friendsScreen.getString(0).equals("Status:Positions updated"));
		// Counts threads currently in a run method of a FriendsScreen inner class; exactly one is
		// expected.
		long updaters = Thread.getAllStackTraces().keySet().stream().filter(t -> java.util.Arrays.stream(t.getStackTrace())
				.anyMatch(f -> f.getClassName().startsWith("unnamed.FriendsScreen$") && f.getMethodName().equals("run"))).count();
		// Switched off before the assertion, so even a failing count leaves auto-update off for
		// later tests.
		autoUpdate(false);
		assertEquals(1, updaters);
	}

	@Test
	public void theChosenUpdateRateIsReadBack() throws Exception {
		app.showFriends();
		press(app.friendsScreen, "Settings");
		Form form = shown(Form.class);
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
		press(form, "OK");
		// refreshRate is static, so zeroing it and building a new FriendsScreen shows that the
		// constructor reloads the saved choice.
		FriendsScreen.refreshRate = 0;
		new FriendsScreen(app.display, app.getId(), app.mapCanvas, app.settings);
		assertEquals(10000, FriendsScreen.refreshRate);
	}

	/** The login's sync: the password in the body, not the URL; names and values with & = % + arrive as typed */
	@Test
	@SuppressWarnings("unchecked")
	public void theSyncSendsThePasswordInItsBodyAndValuesAsTheyAre() throws Exception {
		Place place = new Place(2.35f, 48.85f);
		// The name and comment contain spaces and & = % +, which form encoding has to escape.
		place.name = "Bed & Breakfast";
		place.phone = "+33 1 23";
		app.addPlace(place);
		app.settings.putString("lastComment", "50% off = 1+1");
		Map<String, String>[] sent = new Map[2];
		// Replaces the sync endpoint to capture both the query string and the decoded body;
		// finally registers SyncService again so later logins sync normally.
		Phone.web.register("mob.maps.example/user/loginMobile.php", ex -> {
			sent[0] = WebServer.query(ex);
			sent[1] = WebServer.params(new String(WebServer.body(ex), "UTF-8"));
			// A minimal reply, enough for the login alert to complete.
			WebServer.reply(ex, 200, "text/plain", "Info:saved\nEnd\n");
		});
		try {
			login("Uma Lee", "pw");
		} finally {
			SyncService.register(Phone.web);
		}
		assertEquals("Uma Lee", sent[0].get("username"));
		assertNull(sent[0].get("password"));
		assertEquals(PasswordEncoder.encode("pw"), sent[1].get("password"));
		// Each setting is sent under SETTINGS_ followed by its key.
		assertEquals("50% off = 1+1", sent[1].get("SETTINGS_lastComment"));
		// A place is sent under ADR_ followed by its name with spaces turned into underscores, and
		// its value is the place's serialize() form.
		assertEquals(place.serialize(), sent[1].get("ADR_Bed_&_Breakfast"));
	}
}
