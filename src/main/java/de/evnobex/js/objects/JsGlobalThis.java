package de.evnobex.js.objects;

import java.util.Arrays;

import org.graalvm.polyglot.Value;

/**
 * Stands for globalThis in the "js" bindings, under JsTools.global. It holds the temporaries of
 * JsTools.apply and callNew (putLocalMember); every member it does not hold itself is read from,
 * and written to, the context's own global object.
 */
public class JsGlobalThis extends JsProxyObject {

	private final Value global;

	public JsGlobalThis(Value global) {
		this.global = global;
		super.init(this);
	}

	@Override
	protected Object newInstance() {
		return JsTools.objectPrototype();
	}

	@Internal
	private boolean holds(String key) {
		// Only keys this proxy holds itself count; every other key goes to the context's global.
		return Arrays.asList((String[]) getMemberKeys()).contains(key);
	}

	@Override
	@Internal
	public Object getMember(String key) {
		return holds(key) ? super.getMember(key) : global.getMember(key);
	}

	@Override
	@Internal
	public boolean hasMember(String key) {
		return holds(key) || global.hasMember(key);
	}

	@Override
	@Internal
	public void putMember(String key, Value value) {
		// New keys land on the context's global, so globalThis.x = 1 makes a plain x readable.
		if (holds(key)) {
			super.putMember(key, value);
		} else {
			global.putMember(key, value);
		}
	}
}
