/*
 * Part of the stand-in web server (see WebServer): the start-up login and sync (loginMobile.php): accounts, settings and places a phone sends.
 */
package stubs.server;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SyncService {
	/** One account per Id: what the phone last sent */
	static class Account {
		int id;
		String nick;
		Map<String, String> settings = new TreeMap<>();
		Map<String, String> places = new TreeMap<>();
	}

	private static final Map<Integer, Account> accounts = new HashMap<>();

	public static void register(WebServer web) {
		// POST ?id=<Id> or ?dummy=1, &username=&nickName=; body password=, SETTINGS_<key>=, ADR_<name>=
		web.register("mob.maps.example/user/loginMobile.php", ex -> {
			Map<String, String> query = WebServer.query(ex);
			Map<String, String> form = WebServer.params(new String(WebServer.body(ex), "UTF-8"));
			String info;
			synchronized (accounts) {
				// The accounts themselves (Id, user name, MD5 password) are the friends service's.
				int id = FriendService.login(query.containsKey("id") ? Integer.parseInt(query.get("id")) : -1,
						query.get("username"), form.get("password"));
				if (id == -1) {
					WebServer.reply(ex, 200, "text/plain", "Info:Wrong password for " + query.get("username") + "\nEnd\n");
					return;
				}
				Account account = accounts.get(id);
				boolean known = account != null;
				if (!known) {
					account = new Account();
					account.id = id;
					accounts.put(id, account);
				}
				if (query.containsKey("nickName")) {
					account.nick = query.get("nickName");
				}
				// The phone sends its whole list of places each time: that list replaces the kept one.
				account.places.clear();
				for (Map.Entry<String, String> field : form.entrySet()) {
					if (field.getKey().startsWith("SETTINGS_")) {
						account.settings.put(field.getKey().substring(9), field.getValue());
					} else if (field.getKey().startsWith("ADR_")) {
						account.places.put(field.getKey().substring(4), field.getValue());
					}
				}
				String who = account.nick != null ? account.nick : query.get("username") != null ? query.get("username") : "user " + account.id;
				info = (known ? "Welcome back, " : "Welcome, ") + who + ". " + account.settings.size() + " settings and "
						+ account.places.size() + " places saved.";
				System.out.println("[sync] account " + account.id + (known ? "" : " (new)") + ": " + account.settings.size()
						+ " settings, places " + account.places.keySet());
				WebServer.reply(ex, 200, "text/plain", "Id:" + account.id + "\nInfo:" + info + "\nEnd\n");
			}
		});
	}
}
