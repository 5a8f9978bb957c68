/*
 * Part of the stand-in web server (see WebServer): my maps and my mashups (map/listXml, mapz/listXml, map/showXml) and browser pages.
 */
package stubs.server;

public class MapService {
	public static void register(WebServer web) {
	}
}
