/*
 * Part of the stand-in web server (see WebServer): accounts and friends (getFriendsList, addFriend, removeFriend, blockFriend, locateMe).
 */
package stubs.server;

public class FriendService {
	public static void register(WebServer web) {
	}
}
