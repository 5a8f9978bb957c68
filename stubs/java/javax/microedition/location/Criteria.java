/*
 * Stand-in for the phone's JSR-179 location API (not served by any registry): what the program asks of a provider.
 */
package javax.microedition.location;

public class Criteria {
	private boolean speedAndCourseRequired;

	public void setSpeedAndCourseRequired(boolean required) {
		speedAndCourseRequired = required;
	}

	public boolean isSpeedAndCourseRequired() {
		return speedAndCourseRequired;
	}
}
