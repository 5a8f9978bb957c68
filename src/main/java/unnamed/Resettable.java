package unnamed;

/**
 * A task run step by step by a TaskThread until it is ready.
 */
public interface Resettable
{
	/**
	 * Takes one step. isReady reports whether the task has ended.
	 */
	public void step();
	public boolean isReady();
}
