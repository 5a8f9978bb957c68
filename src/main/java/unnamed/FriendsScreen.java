/*
 * Shows the user's social list on a phone screen and keeps it in step with a web service over
 * HTTP. The list is one flat List: a status row, a friends section, and requested, received and
 * blocked sections, each after its own header row. The friendsEnd, requestedEnd and receivedEnd
 * helpers map a row index back to its section vector. Commands start HttpLoader requests for
 * listing, adding, removing and blocking. Their replies reach loaded(), which updates the four
 * vectors, stores the friend names and calls rebuildList. Location updates go through one reused
 * GpsTrack whose onItemLoaded callback attaches places to friend names, optionally repeated by a
 * background thread.
 */
package unnamed;

import com.flurry.agent.Agent;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class FriendsScreen extends List implements CommandListener, LocationListener2, ModelListener {

	private Display display;
	/**
	 * Screen that was current when the constructor ran; the Back command returns to it.
	 */
	private Displayable previous;
	private MapCanvas navigator;
	private int userId;
	private Alert confirmAlert;
	private Alert infoAlert;
	/**
	 * Name picked by the last add, remove or block command; the remove confirmation passes it to
	 * removeFriend.
	 */
	private String selectedName = null;
	/**
	 * Row last acted on. removeFriendLocally and moveToBlocked turn it back into a vector
	 * position, so it must still point at that row when the server reply arrives.
	 */
	private int selectedIndex;
	/**
	 * Name of the add or block in progress; for add, loaded() overwrites it with the name read
	 * from the server reply before markFriendAdded uses it.
	 */
	public String pendingName = null;
	private Command backCommand = new Command(LanguageLabels.getLabel(1),
			Command.CANCEL, 0);
	private Command locateCommand = new Command(LanguageLabels.getLabel(84),
			Command.OK, 1);
	private Command settingsCommand = new Command(LanguageLabels.getLabel(85),
			Command.OK, 0);
	private Command registerCommand = new Command(LanguageLabels.getLabel(86),
			Command.ITEM, 2);
	private Command okCommand = new Command(LanguageLabels.getLabel(0),
			Command.OK, 1);
	private Command addFriendCommand = new Command(LanguageLabels.getLabel(87),
			Command.ITEM, 1);
	private Command blockCommand = new Command(LanguageLabels.getLabel(131),
			Command.ITEM, 1);
	private Command removeCommand = new Command(LanguageLabels.getLabel(88),
			Command.ITEM, 1);
	private Form addForm = null;
	private TextField usernameField;
	private TextField passwordField;
	private SettingsStore settings;
	private Form registerForm;
	public int lastIndex = -1;
	private Image friendIcon;
	private Image waitIcon;
	private Image missingIcon;
	private Image blockedIcon;
	/**
	 * Marker style holding friendIcon, given to the location GpsTrack as its style.
	 */
	private MapMarker iconSet;
	private Form settingsForm;
	/** Interval between automatic location updates, in milliseconds */
	public static int refreshRate = 10000;
	/**
	 * Rows above the first friend: the status row and the friends header, so 2 after the
	 * constructor; rebuildList never deletes these.
	 */
	private int headerCount;
	private Vector friends = new Vector();
	private Vector requested = new Vector();
	private Vector received = new Vector();
	private Vector blocked = new Vector();
	/**
	 * Places from the last location reply keyed by name; rebuildList and friendAt use it to show
	 * positions.
	 */
	private Hashtable friendsByName = new Hashtable();
	private boolean autoUpdate = false;
	private GpsTrack locationRequest = null;
	private HttpLoader removeRequest;
	private HttpLoader addRequest;
	private HttpLoader listRequest;
	private HttpLoader blockRequest;
	/**
	 * Loop flag of the updater thread; volatile so a change made from the command handler is seen
	 * by that thread.
	 */
	public volatile boolean refreshing = false;
	/**
	 * Background thread started by startAutoUpdate, kept so a live one is reused rather than
	 * duplicated.
	 */
	private Thread updater = null;

	public FriendsScreen(Display display, int userId, MapCanvas navigator,
			SettingsStore settings) {
		super("Friends", List.IMPLICIT);
		this.settings = settings;
		this.display = display;
		// Captured before this screen is shown, so Back goes to whichever screen created it.
		this.previous = display.getCurrent();
		this.navigator = navigator;
		this.userId = userId;
		// An image that fails to load ends this block, leaving it, any later icons and iconSet
		// null.
		try {
			friendIcon = Image.createImage("/icon.png");
			waitIcon = Image.createImage("/icon_wait.png");
			missingIcon = Image.createImage("/icon_nothere.png");
			blockedIcon = Image.createImage("/icon_blocked.jpg");
			iconSet = new MapMarker();
			iconSet.setIcon(friendIcon, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Row 0 is a placeholder that setStatus overwrites in place.
		append("", null);
		headerCount++;
		append("--- Friends ---", null);
		headerCount++;
		// Its reply is handled in loaded() through the listener set in requestFriendsList.
		requestFriendsList();
		addCommand(backCommand);
		addCommand(addFriendCommand);
		addCommand(blockCommand);
		addCommand(removeCommand);
		addCommand(registerCommand);
		addCommand(settingsCommand);
		addCommand(locateCommand);
		setCommandListener(this);
		setStatus(LanguageLabels.getLabel(63));
		autoUpdate = settings.getBoolean("autoUpdate", false);
		// The stored rate, defaulting to 60000 ms, replaces the static starting value of 10000.
		refreshRate = settings.getInt("refreshRate", 60000);
		if (autoUpdate) {
			startAutoUpdate();
		}
	}

	public void setUserId(int userId) {
		this.userId = userId;
		requestFriendsList();
	}

	/**
	 * The list is applied later in loaded(); the return value is always the empty string.
	 */
	private String requestFriendsList() {
		String url = new StringBuffer().append(
				"http://mob.friendmap.example/user/getFriendsList?id=").append(
				userId).toString();
		// Kept in listRequest so loaded() can tell this reply apart from the add, remove and block
		// replies.
		listRequest = new HttpLoader(url);
		listRequest.setListener(this);
		listRequest.start();
		return "";
	}

	private void handleFriendsReply(String reply) {
		parseFriendList(reply);
	}

	/**
	 * Re-reads the selected row so removeFriendLocally deletes that same row once the server
	 * answers.
	 */
	private void removeFriend(String id) {
		selectedIndex = getSelectedIndex();
		String url = new StringBuffer().append(
				"http://mob.friendmap.example/user/removeFriend?user_id=").append(
				userId).append("&from=mobile&id=").append(urlEncode(id)).toString();
		removeRequest = new HttpLoader(url);
		removeRequest.setListener(this);
		removeRequest.start();
	}

	/**
	 * Deletes the row and the matching vector entry. delete() does not touch the vectors, so the
	 * section bounds still describe the rows as they were before removal. Example with 2 friends,
	 * 1 requested and 1 received: friendsEnd is 5, requestedEnd 7 and receivedEnd 9, so row 7
	 * removes received element 0.
	 */
	private void removeFriendLocally() {
		delete(selectedIndex);
		if (selectedIndex < friendsEnd()) {
			friends.removeElementAt(selectedIndex - headerCount);
		} else if (selectedIndex < requestedEnd()) {
			requested.removeElementAt(selectedIndex - friendsEnd());
		} else if (selectedIndex < receivedEnd()) {
			received.removeElementAt(selectedIndex - requestedEnd());
		} else {
			blocked.removeElementAt(selectedIndex - receivedEnd());
		}
	}

	/**
	 * Remembers the name so moveToBlocked can add it to the blocked section once the server
	 * confirms.
	 */
	private void blockFriend(String name) {
		pendingName = name;
		String url = new StringBuffer().append(
				"http://mob.friendmap.example/user/blockFriend?id=").append(
				userId).append("&from=mobile&name=").append(urlEncode(name)).toString();
		blockRequest = new HttpLoader(url);
		blockRequest.setListener(this);
		blockRequest.start();
	}

	/**
	 * Only reached for rows in the friends section, since commandAction allows block only there,
	 * so selectedIndex minus headerCount is the friend's position.
	 */
	private void moveToBlocked() {
		delete(selectedIndex);
		friends.removeElementAt(selectedIndex - headerCount);
		blocked.addElement(pendingName);
	}

	private void addFriend(String id) {
		pendingName = id;
		String url = new StringBuffer().append(
				"http://mob.friendmap.example/user/addFriend?id=").append(userId)
				.append("&from=mobile&name=").append(urlEncode(id)).toString();
		addRequest = new HttpLoader(url);
		addRequest.setListener(this);
		addRequest.start();
	}

	/**
	 * Percent-encodes the UTF-8 bytes of s, keeping only letters, digits and - _ . ~ as they are.
	 * For example a space becomes %20 and é (bytes C3 A9) becomes %C3%A9. Falls back to the
	 * platform default encoding if UTF-8 is unsupported.
	 */
	private static String urlEncode(String s) {
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		String hex = "0123456789ABCDEF";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xff turns negative bytes into 128..255, so c >> 4 and c & 0xf index
			// the hex table correctly.
			int c = bytes[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '-' || c == '_'
					|| c == '.' || c == '~') {
				sb.append((char) c);
			} else {
				sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 0xf));
			}
		}
		return sb.toString();
	}

	/**
	 * A name found among received requests or blocked names moves into friends; otherwise it is a
	 * new outgoing request and goes into requested.
	 */
	private void markFriendAdded() {
		boolean found = false;

		for (int i = 0; i < received.size(); i++)
			if (pendingName.equals(received.elementAt(i))) {
				found = true;
				// Decrementing i re-checks the element that shifted into this slot, so every
				// duplicate entry is moved.
				received.removeElementAt(i--);
				friends.addElement(pendingName);
			}

		for (int i = 0; i < blocked.size(); i++)
			if (pendingName.equals(blocked.elementAt(i))) {
				found = true;
				blocked.removeElementAt(i--);
				friends.addElement(pendingName);
			}

		if (!found)
			requested.addElement(pendingName);
		// Returns from the add form to this list.
		display.setCurrent(Agent.doScreenChanged(this));
	}

	/** Parses "friends;requested;received;blocked", each a comma separated list */
	private void parseFriendList(String replyLine) {
		// All four sections are cleared first, so a null reply leaves them empty and rebuildList
		// shows only the headers.
		friends.removeAllElements();
		requested.removeAllElements();
		received.removeAllElements();
		blocked.removeAllElements();
		if (replyLine != null) {
			int start = 0;
			// Expects three ';' separators; the fourth part runs to the end of the line.
			int end = replyLine.indexOf(';', start);
			String friendsPart = replyLine.substring(start,end);
			start = end+1;
			end = replyLine.indexOf(';', start);
			String requestedPart = replyLine.substring(start,end);
			start = end+1;
			end = replyLine.indexOf(';', start);
			String receivedPart = replyLine.substring(start,end);
			start = end+1;
			end = replyLine.length();
			String blockedPart = replyLine.substring(start,end);
			int seek = 0;
			// Runs at least once even for an empty part: off 0, indexOf gives -1, seek 0, the
			// empty name is skipped, seek becomes 1 and the loop ends. For "a,b", a is taken with
			// seek at 1, seek moves to 2, then b runs to the end (3) and seek 4 ends the loop.
			do {
				int off = seek;
				seek = friendsPart.indexOf(',', off);
				if (seek==-1) {
					seek=friendsPart.length();
				}
				System.out.println(off+" "+seek);

				String name = friendsPart.substring(off, seek);
				// Empty names and a lone space are dropped, so a trailing comma or a part of " "
				// adds nothing.
				if (!"".equals(name) && !" ".equals(name)) {
					friends.addElement(name);
				}
				seek++;
			} while (seek < friendsPart.length());
			
			// The same split is repeated for the requested, received and blocked parts, each
			// filling its own vector.
			seek = 0;
			do {
				int off = seek;
				seek = requestedPart.indexOf(',', off);
				if (seek==-1) {
					seek=requestedPart.length();
				}
				System.out.println(off+" "+seek);
				String name = requestedPart.substring(off, seek);
				if (!"".equals(name) && !" ".equals(name)) {
					requested.addElement(name);
				}
				seek++;
			} while (seek < requestedPart.length());
			
			seek = 0;
			do {
				int off = seek;
				seek = receivedPart.indexOf(',', off);
				if (seek==-1) {
					seek=receivedPart.length();
				}
				System.out.println(off+" "+seek);
				String name = receivedPart.substring(off, seek);
				if (!"".equals(name) && !" ".equals(name)) {
					received.addElement(name);
				}
				seek++;
			} while (seek < receivedPart.length());
			
			seek = 0;
			do {
				int off = seek;
				seek = blockedPart.indexOf(',', off);
				if (seek==-1) {
					seek=blockedPart.length();
				}
				System.out.println(off+" "+seek);
				String name = blockedPart.substring(off, seek);
				if (!"".equals(name) && !" ".equals(name)) {
					blocked.addElement(name);
				}
				seek++;
			} while (seek < blockedPart.length());
			
		}
		rebuildList();
	}

	/**
	 * Joins friend names with commas and no trailing comma; no friends gives an empty string.
	 * loaded() stores the result under the "friends" setting.
	 */
	public String friendsCsv() {
		StringBuffer friendsString = new StringBuffer();
		for (int i = 0; i < friends.size(); i++) {
			if (i != 0)
				friendsString.append(',');
			friendsString.append((String) friends.elementAt(i));
		}
		return friendsString.toString();
	}

	/**
	 * Every waypoint name not yet listed is appended to friends. The name-to-place table is
	 * rebuilt from scratch, so friends absent from this reply lose their positions.
	 */
	public void onItemLoaded(GpsTrack track) {
		friendsByName = new Hashtable();
		for (int i = 0; i < track.getWaypoints().size(); i++) {
			Place place = (Place) track.getWaypoints().elementAt(i);
			boolean found = false;
			for (int j = 0; j < friends.size() && !found; j++) {
				if (place.name.equals(friends.elementAt(j))) {
					found = true;
				}
			}
			if (!found) {
				friends.addElement(place.name);
			}
			friendsByName.put(place.name, place);
		}
		rebuildList();
		setStatus(LanguageLabels.getLabel(137));
		// The track is pushed to the map only while this list is the current screen.
		if (display.getCurrent() == this) {
			navigator.setTrack(track, true);
		}
	}

	/**
	 * Returns null when the friend had no place in the last location reply.
	 */
	private Place friendAt(int i) {
		String friend = (String) friends.elementAt(i);
		return (Place) friendsByName.get(friend);
	}

	public void setStatus(String message) {
		set(0, "Status:" + message, null);
	}

	public void requestLocation() {
		sendLocation(true);
	}

	/**
	 * The !lon!-style tokens are passed unchanged inside the URL given to GpsTrack. The first call
	 * creates the track and registers this as observer; later calls reuse it through loadUrl, so
	 * one track carries every update.
	 */
	public void sendLocation(boolean getFriends) {
		System.out
				.println("Sending location...\nIt will automatically display also your last five locations");
		String url = new StringBuffer().append(
				"http://mob.friendmap.example/user/locateMe/").append(userId)
				.append("?showLastLocations=true")
				.append("&lon=!lon!&lat=!lat!&alt=!alt!&speed=!speed!&dir=!dir!").append(
						"&getFriends=").append(getFriends).toString();

		if (locationRequest != null) {
			locationRequest.loadUrl(url, navigator);
		} else {
			locationRequest = GpsTrack.createFromUrl(null, url, null, navigator);
			locationRequest.style = iconSet;
			locationRequest.setObserver(this);
			locationRequest.name = "Friends";
		}
	}

	/**
	 * Builds a new form on each call, prefilled with the stored username; the password field
	 * starts empty.
	 */
	public void showRegisterForm() {
		registerForm = new Form(LanguageLabels.getLabel(89));
		registerForm.append(LanguageLabels.getLabel(90));
		registerForm.append(usernameField = new TextField(LanguageLabels
				.getLabel(91), settings.getString("username", null), 30,
				TextField.ANY));
		registerForm.append(passwordField = new TextField(LanguageLabels
				.getLabel(92), null, 30, TextField.PASSWORD));
		registerForm.addCommand(backCommand);
		registerForm.addCommand(okCommand);
		registerForm.setCommandListener(this);
		display.setCurrent(Agent.doScreenChanged(registerForm));

	}

	/**
	 * Index of the first blocked row. The three section headers after the friends account for the
	 * +3, so receivedEnd()-1 is the blocked header.
	 */
	public int receivedEnd() {
		return headerCount + friends.size() + requested.size()
				+ received.size() + 3;
	}

	/**
	 * Index of the first received row; requestedEnd()-1 is the received header.
	 */
	public int requestedEnd() {
		return headerCount + friends.size() + requested.size() + 2;
	}

	/**
	 * Index of the first requested row; friendsEnd()-1 is the requested header, so friend rows run
	 * from headerCount to friendsEnd()-2.
	 */
	public int friendsEnd() {
		return headerCount + friends.size() + 1;
	}

	/**
	 * Dispatches on the screen the command came from: this list, the settings form, the register
	 * form, the remove confirmation, the add form or the info alert. Any Throwable is logged
	 * through Agent rather than rethrown.
	 */
	public void commandAction(Command c, Displayable d) {
		try {
			System.out.println(new StringBuffer().append(c).append(" ").append(
					d).toString());
			if (d == this) {
				if (c == registerCommand) {
					showRegisterForm();
				} else if (c == addFriendCommand) {
					selectedIndex = getSelectedIndex();
					// A row in the received section, or in the blocked section other than its
					// header, is added straight away; any other row opens a form to type a name.
					if (!(selectedIndex < requestedEnd() || selectedIndex == receivedEnd() - 1)) {
						if (selectedIndex >= receivedEnd()) {
							int localIndex = selectedIndex -receivedEnd();
							selectedName = (String) blocked
							.elementAt(localIndex);
						}else{
							int localIndex = selectedIndex -requestedEnd();
							selectedName = (String) received
							.elementAt(localIndex);
						}						
						addFriend(selectedName);
					} else {
						addForm = new Form(LanguageLabels.getLabel(87));
						addForm.append(LanguageLabels.getLabel(93));
						addForm.append(new TextField(null, null, 30,
								TextField.ANY));
						addForm.addCommand(this.okCommand);
						addForm.addCommand(backCommand);
						display.setCurrent(Agent.doScreenChanged(addForm));
						addForm.setCommandListener(this);
					}
				} else if (c == removeCommand) {
					selectedIndex = getSelectedIndex();
					// Rejects the top rows and the three section header rows, so only name rows
					// can be removed.
					if (!(selectedIndex < headerCount
							|| selectedIndex == friendsEnd() - 1
							|| selectedIndex == requestedEnd() - 1 || selectedIndex == receivedEnd() - 1)) {
						if (selectedIndex < friendsEnd()) {
							selectedName = (String) friends.elementAt(selectedIndex
									- headerCount);
						} else if (selectedIndex < requestedEnd()) {
							selectedName = (String) requested.elementAt(selectedIndex
									- friendsEnd());
						} else if (selectedIndex < receivedEnd()) {
							selectedName = (String) received.elementAt(selectedIndex
									- requestedEnd());
						} else {
							selectedName = (String) blocked.elementAt(selectedIndex
									- receivedEnd());
						}
						// The entry named "me" is refused with an alert.
						if (selectedName.equals("me")) {
							showAlert(LanguageLabels.getLabel(135));
						} else {
							confirmAlert = new Alert(
									LanguageLabels.getLabel(88),
									new StringBuffer().append(
											LanguageLabels.getLabel(58))
											.append(" ").append(selectedName)
											.append(" ?").toString(), null,
									AlertType.CONFIRMATION);
							confirmAlert.addCommand(backCommand);
							confirmAlert.addCommand(okCommand);
							confirmAlert.setCommandListener(this);
							display.setCurrent(Agent.doScreenChanged(confirmAlert));
						}

					} else {
						showAlert(LanguageLabels.getLabel(128));
					}
				} else if (c == blockCommand) {
					selectedIndex = getSelectedIndex();
					// Blocking is allowed only on friend rows, headerCount to friendsEnd()-2.
					if (selectedIndex < headerCount
							|| selectedIndex >= friendsEnd() - 1) {
						showAlert(LanguageLabels.getLabel(132));
					} else {
						selectedName = (String) friends.elementAt(selectedIndex
								- headerCount);
						if (selectedName.equals("me")) {
							showAlert(LanguageLabels.getLabel(135));
						} else {
							blockFriend(selectedName);
						}
					}
				} else if (c == locateCommand) {
					setStatus(LanguageLabels.getLabel(94));
					requestLocation();
				} else if (c == settingsCommand) {
					if (settingsForm == null) {
						settingsForm = new Form(LanguageLabels.getLabel(50));
						String[] choices = new String[1];
						choices[0] = LanguageLabels.getLabel(95);
						ChoiceGroup autoUpdateChoice = new ChoiceGroup(LanguageLabels
								.getLabel(96), ChoiceGroup.MULTIPLE, choices,
								null);
						settingsForm.append(autoUpdateChoice);
						String[] rateLabels = Utils.split(LanguageLabels
								.getLabel(97));
						// Falls back to built-in labels when the localised string gives fewer than
						// four choices, matching the four rates in times.
						if (rateLabels.length < 4) {
							rateLabels = Utils.splitOn("10 sec,30 sec,60 sec,3 min", ',');
						}
						ChoiceGroup rateChoice = new ChoiceGroup(LanguageLabels
								.getLabel(98), ChoiceGroup.EXCLUSIVE, rateLabels,
								null);
						if (autoUpdate)
							autoUpdateChoice.setSelectedIndex(0, true);
						// Maps the current rate in seconds to a choice index; a rate outside the
						// four values selects index 2.
						int selected = 2;
						switch (refreshRate / 1000) {
						case 10:
							selected = 0;
							break;
						case 30:
							selected = 1;
							break;
						case 60:
							selected = 2;
							break;
						case 600:
							selected = 3;
							break;
						}
						rateChoice.setSelectedIndex(selected, true);
						settingsForm.append(rateChoice);
						settingsForm.addCommand(this.okCommand);
						settingsForm.addCommand(this.backCommand);
						settingsForm.setCommandListener(this);
					}
					display.setCurrent(Agent.doScreenChanged(settingsForm));
				} else if (c == backCommand) {
					display.setCurrent(Agent.doScreenChanged(previous));
				} else if (c == List.SELECT_COMMAND) {
					selectedIndex = getSelectedIndex();
					// Selecting the status row asks for a location update.
					if (selectedIndex == 0) {
						setStatus(LanguageLabels.getLabel(94));
						requestLocation();
					} else if (selectedIndex < headerCount
							|| selectedIndex >= friendsEnd() - 1) {
						showAlert(LanguageLabels.getLabel(133));
					} else {
						Place place = friendAt(selectedIndex - headerCount);
						if (place != null) {
							navigator.centerOnPoint(place);
							display.setCurrent(Agent.doScreenChanged(navigator
									.getCanvas()));
						} else {
							showAlert(LanguageLabels.getLabel(134));
						}
					}
				}
			} else if (d == settingsForm) {
				if (c == okCommand) {
					// Items are read by position: 0 is the auto-update choice and 1 the rate
					// choice, as appended when the form was built.
					int timeIndex = ((ChoiceGroup) settingsForm.get(1))
							.getSelectedIndex();
					int[] times = { 10, 30, 60, 600 };
					// For example, index 1 gives 30 * 1000 = 30000 ms.
					refreshRate = times[timeIndex] * 1000;
					ChoiceGroup cg = ((ChoiceGroup) settingsForm.get(0));
					if (cg.isSelected(0)) {
						startAutoUpdate();
					} else {
						stopAutoUpdate();
					}
					settings.putInt("refreshRate", refreshRate);
					settings.putBoolean("autoUpdate", cg.isSelected(0));
				}
				display.setCurrent(Agent.doScreenChanged(this));

			} else if (d == registerForm) {
				if (c == backCommand) {
					display.setCurrent(Agent.doScreenChanged(this));
				} else {

					String username = usernameField.getString().trim();
					String password = passwordField.getString().trim();

					// A blank password keeps the stored hash; with no stored hash and a blank
					// password, nothing is saved.
					String md5Hash = settings.getString("password", null);
					if (!password.equals("")) {
						md5Hash = PasswordEncoder.encode(password);
					}
					System.out.println(new StringBuffer().append("Username:")
							.append(username).toString());
					if (md5Hash != null) {
						settings.putString("username", username);
						settings.putString("password", md5Hash);
						ServerSyncAlert syncAlert = new ServerSyncAlert(display,
								settings,
								"Registering to the server\nPlease wait.....");
						syncAlert.splashCanvas.splashRunning = false;
					}

				}

			} else if (d == confirmAlert) {
				if (c == okCommand) {
					removeFriend(selectedName);
				}
				display.setCurrent(Agent.doScreenChanged(this));
			} else if (d == addForm) {
				if (c == okCommand) {
					// Item 1 is the text field; item 0 is the prompt string.
					String s = ((TextField) addForm.get(1)).getString();
					if (s.equals("me")) {
						showAlert(LanguageLabels.getLabel(135));
					} else {
						// The form stays shown until the add reply arrives; markFriendAdded then
						// switches back to this list.
						addFriend(s);
						setStatus(LanguageLabels.getLabel(99));
					}
				} else {
					display.setCurrent(Agent.doScreenChanged(this));
				}
			} else if (d == infoAlert) {
				display.setCurrent(Agent.doScreenChanged(this));
			}
		} catch (Throwable e) {
			Agent.doLogException(e, 159L);
		}
	}

	/**
	 * Replaces infoAlert on each call; its OK command returns to this list through commandAction.
	 */
	public void showAlert(String info) {
		infoAlert = new Alert(LanguageLabels.getLabel(129), info, null,
				AlertType.CONFIRMATION);
		infoAlert.addCommand(okCommand);
		infoAlert.setCommandListener(this);
		display.setCurrent(Agent.doScreenChanged(infoAlert));
	}

	/**
	 * Deletes every row after the headerCount top rows and re-appends the four sections from the
	 * vectors, so the section-boundary methods match the rows after each call. Friends with a
	 * known place get friendIcon and the place description; the others get missingIcon.
	 */
	public void rebuildList() {
		while (size() > headerCount) {
			delete(size() - 1);
		}
		for (int i = 0; i < friends.size(); i++) {
			Place place = (Place) friendsByName.get(friends
					.elementAt(i));
			String label = (String) friends.elementAt(i);
			Image img = missingIcon;
			if (place != null) {
				img = friendIcon;
				label += " " + place.description;
			}
			append(label, img);
		}
		append("--- Friends requested ---", null);
		for (int i = 0; i < requested.size(); i++) {
			append((String) requested.elementAt(i), missingIcon);
		}
		append("--- Requests received ---", null);
		for (int i = 0; i < received.size(); i++) {
			append((String) received.elementAt(i), missingIcon);
		}
		append("--- Friends Blocked ---", null);
		for (int i = 0; i < blocked.size(); i++) {
			append((String) blocked.elementAt(i), blockedIcon);
		}
	}

	/**
	 * Each loop sends a location request and then sleeps refreshRate ms, so a changed rate takes
	 * effect after the current sleep.
	 */
	private void startAutoUpdate() {
		refreshing = true;
		// One updating thread: OK pressed again, or auto-update turned off and on, keeps the running one
		if (updater != null && updater.isAlive())
			return;
		(updater = new Thread(new Runnable() {

			public void run() {
				try {
					while (refreshing) {
						requestLocation();
						try {
							Thread.sleep(refreshRate);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (Throwable th) {
					Agent.doLogException(th, 128L);
				}
			}
		})).start();
	}
	/**
	 * The updater thread exits only after its current sleep ends, since nothing interrupts it.
	 */
	private void stopAutoUpdate() {
		refreshing = false;
	}
	public boolean inputStream(InputStream is, HttpConnection con) {
		return true;
	}

	/**
	 * Only replies starting with "OK" change state. The list reply drops its first 3 characters;
	 * the add reply drops 4, and its first word is taken as the added name. Any other reply
	 * appears in an error alert that stays until dismissed, then this list returns.
	 */
	public void loaded(HttpLoader loader) {
		String reply = loader.content.toString();
		System.out.println(new StringBuffer().append("Loaded...").append(reply).toString());
		if (reply.startsWith("OK")) {
			if (loader == addRequest) {
				String data = reply.substring(4, reply.length());
				pendingName = data.substring(0, data.indexOf(" ", 0));
				markFriendAdded();
			} else if (loader == listRequest) {
				handleFriendsReply(reply.substring(3, reply.length()));
				setStatus(LanguageLabels.getLabel(130));
			} else if (loader == removeRequest) {
				removeFriendLocally();
			} else if (loader == blockRequest) {
				moveToBlocked();
			}
			// Runs after every OK reply, so the stored friend names and the rows follow each
			// change.
			settings.putString("friends", friendsCsv());
			rebuildList();

		} else {
			Alert a = new Alert(LanguageLabels.getLabel(4), reply, null,
					AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			display.setCurrent(a, Agent.doScreenChanged(this));
			if (loader == listRequest) {
				setStatus(LanguageLabels.getLabel(136));
			}
		}
	}

	public boolean lineRead(HttpLoader loader, String line) {
		if (Utils.debug) {
			System.out.println(new StringBuffer().append("Reading line:").append(line).toString());
		}
		return true;
	}

	/**
	 * Reports the error code in the status row only; the sections are left as they were.
	 */
	public void error(int errorNum) {
		setStatus(new StringBuffer().append(LanguageLabels.getLabel(4)).append(" : ").append(errorNum)
				.append("\nSorry. Maybe retry later...").toString());

	}

	/**
	 * Empty: of the track callbacks, only onItemLoaded does anything here.
	 */
	public void onItemChanged(GpsTrack track) {
	}

	public void onItemAdded(GpsTrack track) {
	}

	public void onItemRemoved(GpsTrack track) {
	}
}
