package unnamed;

public interface ScanListener {
	public void found(double lat, double lon, double aler, double speed,
			double heading, long scanTime, boolean fromMem);

	public void statusInfo(int messageKey, String arg);
}
