package de.evnobex.js.objects;

/**
 * What JsProxyExecutable.bind hands to scripts: the same method of the same object.
 */
public class JsProxyBindExecutable extends JsProxyExecutable {

	/**
	 * Keeps the same object and key, so every call runs on that object.
	 */
	public JsProxyBindExecutable(Object object, String key) {
		super(object, key);
	}
}
