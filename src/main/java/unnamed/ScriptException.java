package unnamed;

/**
 * Error raised while a script is parsed or run; its message tells what went wrong.
 */
public class ScriptException extends Exception {
	/**
	 * The message is passed to Exception, so getMessage returns it.
	 */
	public ScriptException(String message) {
		super(message);
	}
}
