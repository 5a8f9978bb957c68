/*
 * Part of the stand-in web server (see WebServer): find and directions (find.php, dir.php), from a small place list shipped beside it.
 */
package stubs.server;

public class FindService {
	public static void register(WebServer web) {
	}
}
