package unnamed;

/**
 * Told when a screen started for a result is finished: code 0 when done, -1 when cancelled.
 */
public interface ActionCallback {
	/**
	 * source is the screen that finished, so the receiver can read its results from it.
	 */
	public void actionDone(Object source, int code);
}
