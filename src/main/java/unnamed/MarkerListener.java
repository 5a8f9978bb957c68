package unnamed;

/**
 * Listener interface for handling touch events on markers.
 */
public interface MarkerListener {
    /**
     * The boolean results presumably report whether the event was handled; no caller shown uses
     * them.
     */
    public boolean onMarkerPressed(GpsTrack track, Place marker); 
    public void onMarkerReleased(GpsTrack track, Place marker); 
    public boolean onMarkerDragged(GpsTrack track, Place marker); 
}
