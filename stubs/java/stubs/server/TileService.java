/*
 * Part of the stand-in web server (see WebServer): the tile servers and image proxies: each tile is drawn from its own x/y/zoom.
 */
package stubs.server;

public class TileService {
	public static void register(WebServer web) {
	}
}
