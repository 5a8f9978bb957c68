package unnamed;

/**
 * An object that implements Resettable is able to reset some internal state.
 */
public interface Resettable
{
	/**
	 * Clears internal state. isReady reports whether the object can be used again.
	 */
	public void reset();
	public boolean isReady();
}
