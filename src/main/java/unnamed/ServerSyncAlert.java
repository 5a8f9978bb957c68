/*
 * Shows a splash screen and an indefinite progress gauge, then on a background thread posts device
 * data, all stored settings and the saved places to a login endpoint and applies the reply. The
 * constructor builds the query URL from the stored id, username, friends and nick, then starts the
 * thread. run follows redirects, reads a line-based "key:value" reply, and stores the returned id,
 * friends, tile versions and any AC_ actions into the settings store and the app. It may also put
 * an update warning in front of the map. commandAction handles that warning's buttons and then
 * returns to the map canvas.
 */
package unnamed;

import com.zalvenex.ZalveNexMain;
import com.flurry.agent.Agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

public class ServerSyncAlert extends Alert implements Runnable, CommandListener {
	public Display display;
	public String url;
	/**
	 * Filled by run on the worker thread and read again by commandAction to fetch the update link.
	 */
	public Hashtable responseFields = null;
	public String errorMessage;
	public Alert warningAlert;
	public Gauge progressGauge = null;
	public String log = "";
	public SettingsStore settings;
	public Command okCommand = new Command("OK", Command.OK, 1);
	/**
	 * Cleared only when the update warning is shown, which keeps the progress gauge attached at
	 * the end of run.
	 */
	public boolean dismissable = true;
	
	public SplashCanvas splashCanvas;
	
	/**
	 * Set from the application singleton in the constructor; run and commandAction use it for the
	 * map canvas, places and user id.
	 */
	public static ZalveNexMain app;

	public ServerSyncAlert(Display display, SettingsStore settings, String text) {
		super("About...", text, null, AlertType.INFO);
		this.setTimeout(Alert.FOREVER);
		addCommand(okCommand);
		setCommandListener(this);

		// The gauge is attached before the thread starts, so progress shows while the request
		// runs.
		Utils.attachGauge(this, progressGauge = new Gauge(null, false, Gauge.INDEFINITE,
				Gauge.INCREMENTAL_IDLE));
		this.settings = settings;
		app = ZalveNexMain.singleton;
		this.display = display;
		this.splashCanvas = new SplashCanvas(display, this);
		display.setCurrent(Agent.doScreenChanged(this.splashCanvas));
		// A stored id is sent as "id", otherwise a placeholder parameter is sent, so the query is
		// never empty and every later parameter can start with "&".
		url = "http://mob.maps.example/" + "user/loginMobile.php";
		if (getId() != -1)
			url += "?id=" + getId();
		else
			url += "?dummy=1";

		String username = settings.getString("username", null);
		String password = settings.getString("password", null);
		if (username != null)
			url += "&username=" + Utils.escapeUrl(username);
		String friends = settings.getString("friends", null);
		if (friends != null) {
			this.url += "&friends=" + Utils.escapeUrl(friends);
		}
		String nick = settings.getString("nick", null);
		if (nick != null) {
			this.url += "&nickName=" + Utils.escapeUrl(nick);
		}
		
		
		// The network work runs off the UI thread, so the constructor returns while run is still
		// in progress.
		new Thread(this).start();
	}

	public int getId() {
		return settings.getInt("Id", -1);

	}

	/**
	 * The alert shows only the latest entry, while the full accumulated log is kept for the error
	 * text shown in run's catch block.
	 */
	public void appendLog(String str) {
		log += "\n" + str;
		setString(str);
		System.out.println(str);
	}

	private void appendParam(StringBuffer sBuff, String param, String value) {
		// String.valueOf turns a null value into the text "null" before escaping, so absent values
		// are still sent.
		sBuff.append("&" + Utils.escapeUrl(param) + "=" + Utils.escapeUrl(String.valueOf(value)));
	}

	private void appendSystemProperty(StringBuffer props, String name,
			String property) {
		String value = System.getProperty(property);
		// Unlike appendParam, absent properties are skipped entirely, and any failure while
		// appending is ignored.
		try {
			if (value != null) {
				appendParam(props, name, value);
			}
		} catch (Exception e) {

		}
	}

	// Strips the query part, which may carry the user name, before logging
	private static String withoutQuery(String link) {
		// For example "a/login.php?id=3&username=x" becomes "a/login.php"; a link without "?" is
		// returned unchanged.
		if (link == null)
			return null;
		int query = link.indexOf('?');
		return query == -1 ? link : link.substring(0, query);
	}

	public void run() {
		try {
			responseFields = new Hashtable();

			HttpConnection connection = null;
			InputStream inputStream = null;
			OutputStream outputStream = null;
			OutputStream targetPlaceStream = null;
			String version = settings.getString("Ver", null);
			try {
				// With more than one dot, only the last one is removed, e.g. "1.2.3" becomes
				// "1.23". One dot or none leaves it unchanged. A missing version throws here; the
				// exception is ignored and the header is then sent as "null".
				int lastIndex = version.lastIndexOf('.');
				int firstIndex = version.indexOf('.');
				if (lastIndex != firstIndex) {
					version = version.substring(0, lastIndex) + version.substring(lastIndex + 1);
					settings.getString("Ver", version);
				}
			} catch (Exception e) {

			}
			if (Utils.debug)
				appendLog("sending...");

			try {
				int status_code;

				// Each pass opens a fresh connection and rebuilds the whole form body, so a
				// redirect resends the same data to the new location; any status that is not a
				// redirect ends the loop.
				while (true) {
					connection = HttpLoader.openConnection(url);
					// The body starts with a fixed first parameter, so every appendParam call can
					// prefix "&".
					StringBuffer props = new StringBuffer("toto=a");
					// The password goes in the body, not in the URL
					if (settings.getString("username", null) != null)
						appendParam(props, "password", settings.getString("password", null));
					appendParam(
							props,
							"J2ME_CONFIGURATION",
							System
									.getProperty("microedition.configuration"));

					appendParam(props, "J2ME_PROFILES", System
							.getProperty("microedition.profiles"));

					String platform = System
							.getProperty("microedition.platform");
					if (platform == null)
						platform = "null";
					appendParam(props, "J2ME_PLATFORM", platform);

					appendParam(props, "J2ME_ENCODING", System
							.getProperty("microedition.encoding"));
					appendParam(props, "J2ME_LOCALE", System
							.getProperty("microedition.locale"));
					// Screen size comes from the application's map canvas, which must already
					// exist when this thread runs.
					appendParam(props, "J2ME_WIDTH", Integer.toString(app.mapCanvas.getCanvas().getWidth()));
					appendParam(props, "J2ME_HEIGHT", Integer.toString(app.mapCanvas.getCanvas().getHeight()));
					appendParam(props, "J2ME_ISCOLOR", String.valueOf(display.isColor()));
					appendParam(props, "J2ME_NUMCOLS", String.valueOf(display.numColors()));
					appendParam(props, "J2ME_TOTAL_MEMORY", String.valueOf(Runtime.getRuntime().totalMemory()));
					appendParam(props, "J2ME_FREE_MEMORY", String.valueOf(Runtime.getRuntime().freeMemory()));
					connection.setRequestProperty("MAP_VERSION", version+"");
					appendSystemProperty(props, "J2ME_VIDEO_ENCODINGS",	"video.encodings");
					appendSystemProperty(props, "J2ME_VIDEO_SNAPSHOTS_ENCODINGS", "video.snapshot.encodings");					
					appendSystemProperty(props, "J2ME_NOKIA_IMEI", "com.nokia.mid.imei");
					appendSystemProperty(props, "J2ME_SE_IMEI", "com.sonyericsson.imei");
					String cellid = System.getProperty("CellID");
					if (cellid != null)
						appendParam(props, "CELL_ID", cellid);
					// Every stored setting is sent with a "SETTINGS_" prefix and with newlines
					// flattened to spaces; the cast assumes every stored value is a String.
					Hashtable settingsValues = settings.getValues();

					Enumeration e = settingsValues.keys();
					while (e.hasMoreElements()) {
						String key = (String) e.nextElement();
						String val = (String) settingsValues.get(key);
						val = val.replace('\n', ' ');
						appendParam(props, "SETTINGS_" + key, val);
						System.out.println("Adding property:" + key);
					}

					Enumeration e2 = app.places.elements();
					while (e2.hasMoreElements()) {

						Place place = (Place) e2.nextElement();
						String locationTxt = place.serialize();
						locationTxt = locationTxt.replace('\n', ' ');
						// Spaces in a place name become underscores in the parameter name, so "My
						// home" is sent as "ADR_My_home".
						String placeName = place.name.replace(' ', '_');
						appendParam(props, "ADR_" + placeName, locationTxt);
					}

					System.out.println("Opening url:" + withoutQuery(url));
					connection.setRequestMethod("POST");
					byte[] content = props.toString().getBytes();
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=UTF8");
					outputStream = connection.openOutputStream();
					outputStream.write(content);
					outputStream.flush();
					System.out.println("la...");
					if (Utils.debug)
						appendLog("before resp...(get)");
					// The body is written and flushed first; asking for the response code
					// completes the request and waits for the reply.
					status_code = connection.getResponseCode();
					if (Utils.debug)
						appendLog("after  resp..." + status_code);

					// For a redirect, the Location header becomes the new url and the loop posts
					// again.
					if (status_code == HttpConnection.HTTP_MOVED_TEMP
							|| status_code == HttpConnection.HTTP_MOVED_PERM
							|| status_code == HttpConnection.HTTP_TEMP_REDIRECT) {
						url = connection.getHeaderField("location");
						connection.close();
						if (Utils.debug)
							System.out.println("Redirecting to " + url);
					} else {
						if (Utils.debug)
							appendLog("after start2...");
						// For these server errors the message is recorded and resources are closed
						// before leaving the loop; the status check below then throws.
						if (status_code == HttpConnection.HTTP_NOT_IMPLEMENTED
								|| status_code == HttpConnection.HTTP_VERSION
								|| status_code == HttpConnection.HTTP_INTERNAL_ERROR
								|| status_code == HttpConnection.HTTP_GATEWAY_TIMEOUT
								|| status_code == HttpConnection.HTTP_BAD_GATEWAY) {
							// temp server error
							appendLog("WARNING: Server error status ["
									+ status_code + "] ");
							errorMessage = "Error:" + status_code;

							System.err
									.println("returned for url [" + withoutQuery(url) + "]");
							if (inputStream != null)
								inputStream.close();
							if (targetPlaceStream != null)
								targetPlaceStream.close();
							if (connection != null)
								connection.close();
							break;
						}
						break;
					}
				}

				// Any status other than 200, including client errors, throws here and reaches the
				// catch block, which shows the exception together with the log.
				if (status_code != HttpConnection.HTTP_OK) {
					String errorMessage = "Error:" + status_code;
					appendLog("Error, status:..." + status_code);
					this.errorMessage = errorMessage;
					throw new IOException("Response status not OK ["
							+ status_code + "] " + "for url:" + withoutQuery(url));
				}
				if (Utils.debug)
					appendLog("after ok...");
				inputStream = connection.openInputStream();

				if (Utils.debug)
					appendLog("open input stream...");
				// The length is only logged; reading still continues until the end of the stream
				// or an "End" line.
				int length = (int) connection.getLength();
				if (Utils.debug)
					appendLog("get length..." + length);
				StringBuffer response = new StringBuffer();
				StringBuffer line = new StringBuffer();
				int ch;

				// Read in the data
				while ((ch = inputStream.read()) != -1) {

					line.append((char) ch);
					if ((char) ch == '\n') {

						response.append(line);
						if (line.toString().startsWith("End")) {
							break;
						}
						line.setLength(0);
						Utils.initGauge(progressGauge);

					}
				}

				String s = response.toString();
				if (Utils.debug)
					System.out.println("\nLu:" + s);
				appendLog(s);

				// Response lines are "key:value", ended by an "End" line
				int start_s = 0;
				// Example: "Id:42\nInfo:Hi\nEnd\n" gives Id="42" and Info="Hi". A line with no
				// colon is skipped because the next colon lies past its newline. The "End" line
				// has no colon, so the search stops there. A later duplicate key overwrites an
				// earlier one.
				while (true) {
					try {

						int sep = s.indexOf('\n', start_s);
						int type_sep = s.indexOf(':', start_s);

						if ((type_sep == -1))
							break;

						if (sep > type_sep) {

							if (Utils.debug)
								System.out.println("pos:" + start_s
										+ " sep:" + type_sep + " next:" + sep);

							String key = "";
							// A line that starts with a colon gives an empty key.
							if (type_sep > start_s) {
								key = s.substring(start_s, type_sep);
							}

							if (key.equals("End"))
								break;

							String val = s.substring(type_sep + 1, sep);

							responseFields.put(key, val.trim());

						}
						start_s = sep + 1;

					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
				}

				String idStr = (String) responseFields.get("Id");
				if (Utils.debug)
					System.out.println("ID.... " + idStr);

				// A returned Id replaces the stored one and is saved at once; a non-numeric Id
				// throws into the catch block below.
				if (idStr != null) {
					int id = Integer.parseInt(idStr.trim());
					settings.putInt("Id", id);
					settings.save(false);
				}
				// The stored id is passed on even when the reply carried none.
				app.setUserId(getId());
				dismissable = true;
				String text = (String) responseFields.get("Info");
				// The "Info" text from the reply replaces the alert text.
				setString(text);
				String friends = (String) responseFields.get("friends");
				if( friends != null ){
					settings.putString("friends", friends);
				}

				// A server value wins over the current one, and the result is written back to the
				// settings either way.
				CachedTile.cacheVersion = loadSetting("satVer", CachedTile.cacheVersion);
				CachedTile.clientVersion = loadSetting("mapVer", CachedTile.clientVersion);

				// Action keys have the form "AC_<kind>!<name>", and the text after the first "!"
				// names the target. For example "AC_PR_I!zoom" with value "5" stores int setting
				// zoom=5. Hashtable order is unspecified, so actions run in no fixed order.
				Enumeration e = responseFields.keys();
				while (e.hasMoreElements()) {
					String action = (String) e.nextElement();
					String value = (String) responseFields.get(action);

					if (!action.startsWith("AC"))
						continue;

					int index = action.indexOf('!');
					if (index == -1)
						continue;
					String key = action.substring(index + 1);

					System.out.println("Property: Action:" + action + " keys:"
							+ key + " value:" + value);

					if (action.startsWith("AC_PR_S")) {
						settings.putString(key, value);
					} else if (action.startsWith("AC_PR_I")) {
						int int_val = Integer.parseInt(value);
						settings.putInt(key, int_val);
					} else if (action.startsWith("AC_PR_B")) {
						boolean b = false;

						if (value.equals("true")) {
							b = true;
						}
						settings.putBoolean(key, b);

					} else if (action.startsWith("AC_ADR")) {
						// The place id is the text between the value's first ":" and first "!",
						// e.g. "p:12!rest" gives "12".
						int idx2 = value.indexOf(':') + 1;
						int end = value.indexOf('!');
						String locationidstr = value.substring(idx2, end);
						if (action.startsWith("AC_ADR_RM")) {
							if (Utils.debug)
								System.out.println("Adress remove....:"
										+ locationidstr);
							app.removePlace(locationidstr);
						} else if (action.startsWith("AC_ADR_ADD")) {
							if (Utils.debug)
								System.out.println("Adress add or replace....:"
										+ locationidstr);
							value = value.trim();
							// For an add, the whole trimmed value is parsed as a Place.
							Place pl = Place.parse(value);
							app.addPlace(pl);

						}

					}

				}
				// Without a link, only the info text is shown. With a link, an OK/Cancel warning
				// is shown and also becomes the splash canvas's next screen, and the gauge stays
				// attached.
				String mustUpdate = (String) responseFields.get("mustUpdate");
				if (mustUpdate != null && mustUpdate.equals("true")) {
					String link = (String) responseFields.get("link");
					if (link == null)
						setString(text);
					else {
						warningAlert = new Alert("Warning", text, null,
								AlertType.INFO);
						warningAlert.setTimeout(Alert.FOREVER);
						warningAlert.addCommand(okCommand);
						warningAlert.addCommand(new Command("Cancel",
								Command.CANCEL, 2));
						warningAlert.setCommandListener(this);
						splashCanvas.nextScreen = warningAlert;
						display.setCurrent(Agent.doScreenChanged(warningAlert));
						dismissable = false;
					}
				}

			} catch (Exception e) {
				// Any failure above ends processing and shows the exception plus the accumulated
				// log in this alert.
				e.printStackTrace();
				setString(e.toString() + "\nContexte:" + log);

			} finally {
				// Closing runs on every path; the connection may already have been closed on the
				// server-error path.
				try {

					if (outputStream != null)
						outputStream.close();

					if (inputStream != null)
						inputStream.close();

					if (connection != null)
						connection.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (Utils.debug)
				System.out.println("ater start6");

			// The gauge is removed only when no update warning was shown.
			if (dismissable)
				Utils.attachGauge(this, null);

		} catch (Throwable t) {
			// Any throwable from the whole run is passed to Agent.doLogException with a fixed code
			// instead of escaping the thread.
			Agent.doLogException(t, 1260);
		}
	}

	/**
	 * Returns the reply's value for key, or defaultVal when absent, and stores the result under
	 * the same key.
	 */
	private String loadSetting(String key, String defaultVal) {
		String v = (String) responseFields.get(key);
		if( v == null ) {
			v = defaultVal;
		}
		settings.putString(key, v);
		return v;		
	}

	/**
	 * OK on the update warning opens the reply's link and exits the application. Any other
	 * command, including OK on this alert itself, returns to the map canvas; that call also runs
	 * after the exit call.
	 */
	public void commandAction(Command c, Displayable d) {
		try {
			if( d == warningAlert && c.getCommandType() == Command.OK){
				String link = (String)responseFields.get("link");
	            try {
					Utils.platformRequest(link);
					((ZalveNexMain)(Utils.midlet)).exit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			display.setCurrent(Agent.doScreenChanged(app.mapCanvas.getCanvas()));

		} catch (Throwable t) {
			Agent.doLogException(t, 2415);
		}
	}
}
