/*
 * Stand-in for the phone's JSR-179 location API (not served by any registry): a provider that can't be had.
 */
package javax.microedition.location;

public class LocationException extends Exception {
	public LocationException(String message) {
		super(message);
	}
}
