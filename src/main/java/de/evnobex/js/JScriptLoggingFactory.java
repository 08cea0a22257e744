package de.evnobex.js;

import java.util.logging.Logger;

/**
 * Hands out a JScriptLogging per class.
 */
public class JScriptLoggingFactory {

	/**
	 * Each call wraps a new JScriptLogging around the logger named after the class.
	 */
	public static JScriptLogging getLogger(Class<?> cls) {
		return new JScriptLogging(Logger.getLogger(cls.getName()));
	}
}
