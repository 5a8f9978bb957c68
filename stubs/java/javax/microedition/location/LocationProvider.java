/*
 * Stand-in for the phone's JSR-179 location API (not served by any registry): the device's location provider, played by
 * stubs.gps.DriveProvider, the phone's GPS replaying the drive in stubs/data/drive.nmea.
 */
package javax.microedition.location;

public abstract class LocationProvider {
	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	/**
	 * Ignores the criteria and always gives a provider, while JSR-179 returns null when none meets
	 * them.
	 */
	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		try {
			return new stubs.gps.DriveProvider();
		} catch (java.io.IOException e) {
			throw new LocationException("the phone's GPS is out of order: " + e);
		}
	}

	public abstract int getState();

	public abstract Location getLocation(int timeout) throws LocationException, InterruptedException;

	public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);

	public abstract void reset();
}
