/*
 * Part of the stand-in web server (see WebServer): track upload (uploadRecords.php), the KML proxy and the track and map files it holds.
 */
package stubs.server;

public class TrackService {
	public static void register(WebServer web) {
	}
}
