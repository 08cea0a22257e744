package de.evnobex.js.objects;

import org.graalvm.polyglot.Value;

/**
 * A script value, such as a function, handed to Java as it is.
 */
public interface JsMetaInterface {

	/**
	 * Gives the script value unconverted, so it can still be run.
	 */
	Value getValue();
}
