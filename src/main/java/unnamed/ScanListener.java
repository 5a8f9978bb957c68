/*
 * Callback contract receiving position fixes with a validity flag, plus numbered status messages.
 */
package unnamed;

public interface ScanListener {
	public void found(double lon, double lat, double altitude, double speed,
			double heading, long time, boolean valid);

	public void statusInfo(int state, String label);
}
