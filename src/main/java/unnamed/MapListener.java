package unnamed;

/**
 * Told of what happens on the map: a place selected or a key pressed (false refuses it), the end
 * of a move and each repaint.
 */
public interface MapListener {
	public boolean onLocationSelected(MapCanvas canvas, Place place);
	/**
	 * canvas is the map that received the key.
	 */
	public boolean mapKeyPressed(MapCanvas canvas, int keyCode);
	public void onMoveEnd(MapCanvas canvas);
	public void hasBeenRepaint(boolean hasPanel);
}
