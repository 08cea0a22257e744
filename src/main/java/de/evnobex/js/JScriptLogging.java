package de.evnobex.js;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the library, backed by java.util.logging: debug at FINE, error at SEVERE.
 */
public class JScriptLogging {

	private final Logger logger;

	JScriptLogging(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Dropped unless the logger's level lets FINE through.
	 */
	public void debug(String message) {
		logger.fine(message);
	}

	public void error(String message) {
		logger.severe(message);
	}

	/**
	 * Logs the throwable's text as message and keeps its stack trace.
	 */
	public void error(Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(t), t);
	}
}
