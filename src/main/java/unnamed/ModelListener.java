package unnamed;

/**
 * Something that wants to be notified if a model changes.
 */
public interface ModelListener
{
	/**
	 * The changed track is passed to each callback.
	 */
	public void onItemAdded(GpsTrack track);
	public void onItemLoaded(GpsTrack track);
	public void onItemRemoved(GpsTrack track);
	public void onItemChanged(GpsTrack track);
}
