package de.evnobex.js.objects;

import org.graalvm.polyglot.Value;

/**
 * Holds a script meta object, such as a function, for Java.
 */
public class JsMetaObject implements JsMetaInterface {

	/**
	 * Kept as given; JsTools.apply and callNew run it.
	 */
	private final Value value;

	public JsMetaObject(Value value) {
		this.value = value;
	}

	@Override
	public Value getValue() {
		return value;
	}
}
