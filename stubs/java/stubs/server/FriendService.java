/*
 * Part of the stand-in web server (see WebServer): accounts and friends (getFriendsList, addFriend, removeFriend, blockFriend, locateMe).
 * Stands in for mob.friendmap.example/user/..., and holds the accounts that the start-up login
 * (SyncService, loginMobile.php) makes and checks through newUser() and login(). Everything is kept
 * in memory: accounts by id and name with the MD5 password, the names each account asked to be
 * friends with (two who asked each other are friends), blocks, and each account's last position.
 */
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;

public class FriendService {
	static final String HOST = "mob.friendmap.example/user/";

	private static class User {
		final int id;
		String name;
		String md5;
		final Set<String> asked = new LinkedHashSet<>();
		final Set<String> blocked = new LinkedHashSet<>();
		/** lon, lat of the last locateMe, and when */
		double[] position;
		long time;

		User(int id) {
			this.id = id;
		}
	}

	private static final Map<Integer, User> byId = new HashMap<>();
	private static final Map<String, User> byName = new HashMap<>();
	private static int nextId = 1;

	/** A new account without a name; its id */
	public static synchronized int newUser() {
		return user(nextId).id;
	}

	/**
	 * The account id for a login from a phone holding id (-1 if none): without a username, that
	 * id's account (a new one for -1); a known username with its MD5 password gives its id, with
	 * another password -1 (refused); an unknown username is registered with that password, on the
	 * phone's account if it has no name yet, else on a new one.
	 */
	public static synchronized int login(int id, String username, String md5) {
		User phone = id == -1 ? null : user(id);
		if (username == null || username.isEmpty()) {
			return phone != null ? phone.id : newUser();
		}
		User account = byName.get(username);
		if (account != null) {
			return account.md5.equals(md5) ? account.id : -1;
		}
		account = phone != null && phone.name == null ? phone : user(nextId);
		account.name = username;
		account.md5 = md5;
		byName.put(username, account);
		return account.id;
	}

	/** The account with that id, made if unknown (the phone keeps its id across restarts of this server) */
	private static User user(int id) {
		User u = byId.get(id);
		if (u == null) {
			byId.put(id, u = new User(id));
			nextId = Math.max(nextId, id + 1);
		}
		return u;
	}

	private static boolean friends(User a, User b) {
		return a.asked.contains(b.name) && b.asked.contains(a.name) && !a.blocked.contains(b.name) && !b.blocked.contains(a.name);
	}

	/** "friends;requested;received;blocked", each a comma separated list of names */
	private static String lists(User u) {
		List<String> friends = new ArrayList<>(), requested = new ArrayList<>(), received = new ArrayList<>();
		for (User o : byName.values()) {
			if (o == u || u.blocked.contains(o.name)) {
				continue;
			}
			if (friends(u, o)) {
				friends.add(o.name);
			} else if (u.asked.contains(o.name)) {
				requested.add(o.name);
			} else if (o.asked.contains(u.name) && !o.blocked.contains(u.name)) {
				received.add(o.name);
			}
		}
		return String.join(",", friends) + ";" + String.join(",", requested) + ";" + String.join(",", received) + ";"
				+ String.join(",", u.blocked);
	}

	/** The named account of the id parameter, or null after replying the error */
	private static User caller(HttpExchange ex, String idParam) throws java.io.IOException {
		String id = WebServer.query(ex).get(idParam);
		User u = id == null || !id.matches("\\d+") ? null : byId.get(Integer.parseInt(id));
		if (u == null || u.name == null) {
			WebServer.reply(ex, 200, "text/plain", "Please register first (Settings, My account)");
			return null;
		}
		return u;
	}

	/** The other account named by the name parameter, or null after replying the error */
	private static User other(HttpExchange ex, User u, String nameParam) throws java.io.IOException {
		String name = WebServer.query(ex).get(nameParam);
		User o = name == null ? null : byName.get(name);
		if (o == null) {
			WebServer.reply(ex, 200, "text/plain", "No user named " + name);
		} else if (o == u) {
			WebServer.reply(ex, 200, "text/plain", "You can not do this with yourself");
			return null;
		}
		return o;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static String place(User u, String name) {
		return "<place lon=\"" + u.position[0] + "\" lat=\"" + u.position[1] + "\" name=\"" + xml(name) + "\" desc=\"at "
				+ new SimpleDateFormat("HH:mm").format(new Date(u.time)) + "\"/>\n";
	}

	public static void register(WebServer web) {
		web.register(HOST + "getFriendsList", ex -> {
			synchronized (FriendService.class) {
				String id = WebServer.query(ex).get("id");
				User u = id == null || !id.matches("\\d+") ? null : byId.get(Integer.parseInt(id));
				// An account not registered yet has empty lists.
				WebServer.reply(ex, 200, "text/plain", u == null ? "Unknown user " + id : "OK\n" + (u.name == null ? ";;;" : lists(u)));
			}
		});
		web.register(HOST + "addFriend", ex -> {
			synchronized (FriendService.class) {
				User u = caller(ex, "id");
				User o = u == null ? null : other(ex, u, "name");
				if (o != null) {
					u.asked.add(o.name);
					u.blocked.remove(o.name);
					WebServer.reply(ex, 200, "text/plain", "OK: " + o.name + " added");
				}
			}
		});
		web.register(HOST + "removeFriend", ex -> {
			synchronized (FriendService.class) {
				User u = caller(ex, "user_id");
				User o = u == null ? null : other(ex, u, "id");
				if (o != null) {
					// Ends the friendship, the request either way, and a block.
					u.asked.remove(o.name);
					o.asked.remove(u.name);
					u.blocked.remove(o.name);
					WebServer.reply(ex, 200, "text/plain", "OK");
				}
			}
		});
		web.register(HOST + "blockFriend", ex -> {
			synchronized (FriendService.class) {
				User u = caller(ex, "id");
				User o = u == null ? null : other(ex, u, "name");
				if (o != null) {
					u.asked.remove(o.name);
					u.blocked.add(o.name);
					WebServer.reply(ex, 200, "text/plain", "OK");
				}
			}
		});
		web.register(HOST + "locateMe/", ex -> {
			synchronized (FriendService.class) {
				String path = ex.getRequestURI().getPath();
				String id = path.substring(path.lastIndexOf('/') + 1);
				User u = id.matches("\\d+") ? byId.get(Integer.parseInt(id)) : null;
				if (u == null) {
					WebServer.reply(ex, 404, "text/plain", "Unknown user " + id);
					return;
				}
				Map<String, String> q = WebServer.query(ex);
				try {
					u.position = new double[] { Double.parseDouble(q.get("lon")), Double.parseDouble(q.get("lat")) };
					u.time = System.currentTimeMillis();
				} catch (NullPointerException | NumberFormatException e) {
					// no position sent: the last one stays
				}
				// The caller's own last position comes as "me", then each friend's.
				StringBuilder xml = new StringBuilder("<places>\n");
				if (u.position != null) {
					xml.append(place(u, "me"));
				}
				if ("true".equals(q.get("getFriends")) && u.name != null) {
					for (User o : byName.values()) {
						if (o != u && o.position != null && friends(u, o)) {
							xml.append(place(o, o.name));
						}
					}
				}
				WebServer.reply(ex, 200, "text/xml", xml.append("</places>\n").toString());
			}
		});
	}
}
