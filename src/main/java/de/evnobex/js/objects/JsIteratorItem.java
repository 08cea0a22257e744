package de.evnobex.js.objects;

/**
 * One step of a script iteration over a JsProxyObject: item.done and item.value.
 */
public class JsIteratorItem<T> extends JsProxyObject {

	/**
	 * Public, so a script reads them as item.done and item.value.
	 */
	public boolean done;
	public T value;

	public JsIteratorItem() {
		super.init(this);
	}

	@Override
	protected Object newInstance() {
		return JsTools.objectPrototype();
	}
}
