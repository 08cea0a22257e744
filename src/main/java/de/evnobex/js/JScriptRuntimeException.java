package de.evnobex.js;

/**
 * Unchecked exception for failures while bridging Java objects into scripts.
 */
public class JScriptRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JScriptRuntimeException(String message) {
		super(message);
	}

	/**
	 * Unchecked, so the cause passes where no throws clause is allowed.
	 */
	public JScriptRuntimeException(Throwable cause) {
		super(cause);
	}
}
