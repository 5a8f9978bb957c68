/*
 * Stand-in for the phone's JSR-179 location API (not served by any registry): the receiver of fixes and state changes.
 */
package javax.microedition.location;

public interface LocationListener {
	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
