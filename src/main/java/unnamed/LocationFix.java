package unnamed;

/**
 * One position of the device: where it is, how fast and where to it heads. The map position
 * (tileX, tileY) and the offsets of the heading arrow's tip and wing are worked out once here.
 */
public class LocationFix {
	public double lat, lon, altitude, speed, heading;
	public long time;
	public boolean valid, fromCellId;
	public int accuracy;
	public int tileX, tileY;
	public int tipX, tipY, wingX, wingY;

	public LocationFix(double lon, double lat, double altitude, double speed, double heading, long time) {
		this.lon = lon;
		this.lat = lat;
		this.altitude = altitude;
		this.speed = speed;
		this.heading = heading;
		this.time = time;
		// The map position is worked out once per fix from float coordinates.
		tileX = MapCanvas.lonToX((float) lon);
		tileY = MapCanvas.latToY((float) lat);
		// A NaN heading leaves all arrow offsets at 0.
		if (!Double.isNaN(heading)) {
			// Heading in degrees clockwise from north; y grows downwards on the screen. The
			// wings point backwards, 45 degrees either side of the tail.
			double a = Math.toRadians(heading);
			double sin = Math.sin(a), cos = Math.cos(a);
			tipX = (int) (15 * sin);
			tipY = (int) (-15 * cos);
			// Heading 0 gives tip (0, -15) and wing (7, 7): the tip straight up, the wing down and
			// to the right.
			wingX = (int) (7 * (cos - sin));
			wingY = (int) (7 * (sin + cos));
		}
	}
}
