/*
 * Stand-in for the phone's JSR-179 location API (not served by any registry): one fix of the device.
 */
package javax.microedition.location;

public class Location {
	private QualifiedCoordinates coordinates;
	private float speed;
	private float course;
	private long timestamp;

	protected Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
		this.coordinates = coordinates;
		this.speed = speed;
		this.course = course;
		this.timestamp = timestamp;
	}

	public boolean isValid() {
		return coordinates != null;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	public float getSpeed() {
		return speed;
	}

	public float getCourse() {
		return course;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
