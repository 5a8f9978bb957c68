/*
 * Part of the stand-in web server (see WebServer): the cell-id locator (opencellid), from a small cell table shipped beside it.
 */
package stubs.server;

public class CellService {
	public static void register(WebServer web) {
	}
}
