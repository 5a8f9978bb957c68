/*
 * Stand-in for the phone's built-in GPS behind JSR-179's LocationProvider: one receiver per phone that
 * reads a second of the drive (Drive) every second and keeps its fix (RMC: status, position, speed,
 * course; GGA: altitude, HDOP for the accuracy). It is AVAILABLE while it has a fix, else
 * TEMPORARILY_UNAVAILABLE. Each provider tells its listener the latest fix at the interval asked.
 */
package stubs.gps;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public class DriveProvider extends LocationProvider {
	/** Metres a second in a knot */
	static final float KNOT = 1852f / 3600;
	/** Interval and getLocation timeout when the caller asks for the default (-1), in seconds */
	static final int DEFAULT_INTERVAL = 1, DEFAULT_TIMEOUT = 60;

	private static Thread receiver;
	private static Location latest;
	private static int state = TEMPORARILY_UNAVAILABLE;

	private Thread notifier;
	private final Set<Thread> waiting = new HashSet<>();

	public DriveProvider() throws IOException {
		synchronized (DriveProvider.class) {
			if (receiver == null) {
				Drive drive = new Drive();
				receiver = new Thread(() -> {
					try {
						while (true) {
							receive(drive.nextSecond());
							Thread.sleep(1000);
						}
					} catch (InterruptedException e) {
					}
				}, "gps receiver");
				receiver.setDaemon(true);
				receiver.start();
			}
		}
	}

	/** Takes the fix of one second of sentences */
	static synchronized void receive(List<String> sentences) {
		float altitude = Float.NaN, hdop = Float.NaN;
		for (String sentence : sentences) {
			String[] f = sentence.substring(1, sentence.indexOf('*')).split(",", -1);
			if (f[0].equals("GPGGA") && !f[9].isEmpty()) {
				altitude = Float.parseFloat(f[9]);
				hdop = Float.parseFloat(f[8]);
			} else if (f[0].equals("GPRMC")) {
				long time = System.currentTimeMillis();
				if (f[2].equals("A")) {
					double lat = degrees(f[3], 2, "S".equals(f[4])), lon = degrees(f[5], 3, "W".equals(f[6]));
					// A receiver's horizontal accuracy is about 5 m per unit of HDOP
					QualifiedCoordinates at = new QualifiedCoordinates(lat, lon, altitude, 5 * hdop, 8 * hdop);
					latest = new Fix(at, Float.parseFloat(f[7]) * KNOT, Float.parseFloat(f[8]), time);
				} else {
					latest = new Fix(null, Float.NaN, Float.NaN, time);
				}
				state = latest.isValid() ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
				DriveProvider.class.notifyAll();
			}
		}
	}

	/** NMEA's (d)ddmm.mmmm to degrees */
	static double degrees(String field, int degreeDigits, boolean negative) {
		double value = Integer.parseInt(field.substring(0, degreeDigits)) + Double.parseDouble(field.substring(degreeDigits)) / 60;
		return negative ? -value : value;
	}

	public int getState() {
		synchronized (DriveProvider.class) {
			return state;
		}
	}

	/** The latest valid fix, waiting for one up to timeout seconds; reset() ends the wait */
	public Location getLocation(int timeout) throws LocationException, InterruptedException {
		// Unlike JSR-179, which rejects a timeout of 0 or below -1 with IllegalArgumentException,
		// this does not check it, so 0 throws LocationException at once.
		long end = System.currentTimeMillis() + 1000L * (timeout == -1 ? DEFAULT_TIMEOUT : timeout);
		synchronized (waiting) {
			waiting.add(Thread.currentThread());
		}
		try {
			synchronized (DriveProvider.class) {
				while (latest == null || !latest.isValid()) {
					long left = end - System.currentTimeMillis();
					if (left <= 0) {
						throw new LocationException("no fix within " + timeout + " s");
					}
					DriveProvider.class.wait(left);
				}
				return latest;
			}
		} finally {
			synchronized (waiting) {
				waiting.remove(Thread.currentThread());
			}
		}
	}

	/**
	 * Tells the listener the latest fix every interval seconds (none with 0) and each change of state;
	 * a null listener, or a new one, ends the telling
	 */
	public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
		notifier = null;
		if (listener == null) {
			return;
		}
		// The timeout and maxAge arguments are ignored and bad values are not rejected; JSR-179
		// uses them to bound each update's delay and age.
		int seconds = interval == -1 ? DEFAULT_INTERVAL : interval;
		Thread thread = new Thread(() -> {
			int told = getState();
			try {
				while (isNotifier(Thread.currentThread())) {
					Thread.sleep(1000L * Math.max(seconds, 1));
					Location location;
					int now;
					synchronized (DriveProvider.class) {
						location = latest;
						now = state;
					}
					if (now != told) {
						listener.providerStateChanged(this, told = now);
					}
					if (seconds > 0 && location != null && isNotifier(Thread.currentThread())) {
						listener.locationUpdated(this, location);
					}
				}
			} catch (InterruptedException e) {
			}
		}, "location listener");
		thread.setDaemon(true);
		notifier = thread;
		thread.start();
	}

	private synchronized boolean isNotifier(Thread thread) {
		return notifier == thread;
	}

	/** Ends the getLocation calls waiting on this provider with an InterruptedException */
	public void reset() {
		synchronized (waiting) {
			for (Thread thread : waiting) {
				thread.interrupt();
			}
		}
	}

	/** A fix; JSR-179 leaves making them to the implementation */
	static class Fix extends Location {
		Fix(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
			super(coordinates, speed, course, timestamp);
		}
	}
}
