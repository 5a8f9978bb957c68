/*
 * Part of the stand-in web server (see WebServer): photo upload (uploadImg.php), the public photo stream (lastPublic) and photo images.
 */
package stubs.server;

public class PhotoService {
	public static void register(WebServer web) {
	}
}
