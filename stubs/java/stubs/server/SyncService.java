/*
 * Part of the stand-in web server (see WebServer): the start-up login and sync (loginMobile.php): accounts, settings and places a phone sends.
 */
package stubs.server;

public class SyncService {
	public static void register(WebServer web) {
	}
}
