/*
 * Checks the Java-side bookkeeping of the bound Person p. It covers which members getMemberKeys
 * lists, the internal key-value store, hasInstance against Java objects and script arrays, the
 * toPrimitive hints, and whether JsTools.cleanUp followed by JsProxyObject.initPrototype drops
 * cached wrappers and the prototype.
 */
package de.evnobex.js.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evnobex.js.JScriptException;
import de.evnobex.js.example.Person;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Java-side bookkeeping on host objects (job 7).
 */
class JsProxyObjectTest extends ScriptTestBase {

	@Test
	void keysInternalsAndInstances() {
		// getMemberKeys is cast to String[]; it must list fields, getters and methods but not the
		// @Internal secret.
		List<String> keys = Arrays.asList((String[]) p.getMemberKeys());
		assertTrue(keys.containsAll(List.of("name", "age", "greet", "getName", "setName")));
		assertFalse(keys.contains("secret"));

		p.putInternal("k", 42);
		assertTrue(p.hasInternal("k"));
		assertEquals(42, p.getInternal("k"));
		// removeInternal hands back the removed value, 42, after which hasInternal reports the key
		// as gone.
		assertEquals(42, p.removeInternal("k"));
		assertFalse(p.hasInternal("k"));

		assertTrue(p.hasInstance(new Person()));
		assertFalse(p.hasInstance(new JsIteratorItem<String>()));
		// A script array holding p counts as an instance, while one holding a method of another
		// Person does not.
		assertTrue(p.hasInstance(eval("[p]")));
		assertFalse(p.hasInstance(eval("[new p.Person().greet]")));
	}

	@Test
	void putInternalFromScript() {
		eval("p.putInternal('k', 'v')");
		assertEquals("v", p.getInternal("k"));
	}

	@Test
	void toPrimitiveHints() throws JScriptException {
		assertEquals("[object Person]", p.toPrimitive());
		assertEquals("[object Person]", p.toPrimitive("string"));
		assertEquals("[object Person]", p.toPrimitive("default"));
		// "string" and "default" both give "[object Person]", while the "number" hint raises
		// JScriptException.
		assertThrows(JScriptException.class, () -> p.toPrimitive("number"));
	}

	@Test
	void cachesResetWithCleanUpAndInitPrototype() throws JScriptException {
		// Until cleanUp, wrapping the same object twice must return the same wrapper.
		assertSame(JsTools.wrap(p), JsTools.wrap(p));
		Object before = p.getPrototype();
		JsTools.cleanUp();
		JsProxyObject.initPrototype();
		// After the reset, a fresh wrapper must differ from the value bound as p, and the
		// prototype must be a new object.
		assertFalse(JsTools.wrap(p).equals(eval("p")));
		assertNotSame(before, p.getPrototype());
	}
}
