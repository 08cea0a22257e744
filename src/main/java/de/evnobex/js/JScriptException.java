package de.evnobex.js;

/**
 * Checked exception for failures while bridging Java objects into scripts.
 */
public class JScriptException extends Exception {

	private static final long serialVersionUID = 1L;

	public JScriptException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, so its message and stack trace stay reachable.
	 */
	public JScriptException(Throwable cause) {
		super(cause);
	}
}
