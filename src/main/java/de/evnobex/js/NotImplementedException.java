package de.evnobex.js;

/**
 * Thrown by members that scripts may see but that have no implementation.
 */
public class NotImplementedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Has no message; callers check the type, not the text.
	 */
	public NotImplementedException() {
		super();
	}
}
