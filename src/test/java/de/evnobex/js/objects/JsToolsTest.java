/*
 * Runs script functions against Java objects with JsTools.apply and callNew, and checks code
 * strings, JSON parsing and globalThis after the temporaries of those calls are gone. It also maps
 * script values to Java types with JsValue.getObject and getType, and tries JsTools.get on null.
 */
package de.evnobex.js.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evnobex.js.JScriptException;
import de.evnobex.js.JScriptRuntimeException;

import org.graalvm.polyglot.Value;
import org.junit.jupiter.api.Test;

/**
 * Script code run against Java objects (job 5) and script values as Java values (job 6).
 */
class JsToolsTest extends ScriptTestBase {

	@Test
	void applyRunsAFunctionWithThis() throws JScriptException {
		JsMetaObject fn = new JsMetaObject(eval("(function (a) { return this.greet(a) + arguments.length; })"));
		// apply binds p as this, so with one argument arguments.length is 1 and the text ends in
		// "1"; with no argument array greet gets a as null and the text ends in "0".
		assertEquals("Hello x, I am nobody1", JsTools.apply(context, p, fn, new Object[] {"x"}));
		assertEquals("Hello null, I am nobody0", JsTools.apply(context, p, fn));
	}

	@Test
	void callNewBuildsAnObject() throws JScriptException {
		JsMetaObject k = new JsMetaObject(eval("(function K(a, b) { this.n = arguments.length; this.first = a; })"));
		// callNew runs K as a constructor, so n is 2 for the two arguments and first is "a".
		Value r = (Value) JsTools.callNew(context, k, new Object[] {"a", "b"});
		assertEquals(2, r.getMember("n").asInt());
		assertEquals("a", r.getMember("first").asString());
	}

	@Test
	void codeStringsAndRefusals() throws JScriptException {
		// A string is run as a function body with p as this, so "return this.name" gives "nobody";
		// a number is refused with "Not a function".
		assertEquals("nobody", JsTools.apply(context, p, new JsMetaObject(Value.asValue("return this.name"))));
		JScriptException e = assertThrows(JScriptException.class,
				() -> JsTools.apply(context, p, new JsMetaObject(Value.asValue(5))));
		assertEquals("Not a function", e.getMessage());
		// An empty code string still yields a function, and calling it gives null.
		assertTrue(JsTools.asCode(context, "").execute().isNull());
		assertEquals(2, JsTools.parseJson(context, "{\"a\": [1, 2]}").getMember("a").getArraySize());
	}

	@Test
	void temporariesLeaveNoTraceAndGlobalsStillWork() throws JScriptException {
		JsTools.apply(context, p, new JsMetaObject(Value.asValue("return 1")));
		JsTools.callNew(context, new JsMetaObject(eval("Object")));
		// After apply and callNew, globalThis must hold no key starting with two underscores other
		// than __defineGetter__.
		assertEquals(0, eval("Object.keys(globalThis).filter(k => k.startsWith('__')"
				+ " && k !== '__defineGetter__').length").asInt());
		// Globals stay reachable both ways: globalThis.Math is read through, globalThis.x = 1 is
		// visible as x, and var y is visible as globalThis.y.
		assertEquals(2, eval("globalThis.Math.max(1, 2)").asInt());
		assertEquals(1, eval("globalThis.x = 1; x").asInt());
		assertEquals(3, eval("var y = 3; globalThis.y").asInt());
	}

	@Test
	void scriptValuesAsJava() throws JScriptException {
		// Each case pairs a script expression with the class that both getType and getObject's
		// result must have. 300 stays Integer, while 2 ** 40 exceeds int and becomes Long.
		// Functions become JsMetaObject, plain objects and arrays stay Value, and p.Person becomes
		// JsProxyConstructorExecutable.
		Object[][] cases = {
				{"null", null}, {"true", Boolean.class}, {"'s'", String.class}, {"5", Integer.class},
				{"300", Integer.class}, {"2 ** 40", Long.class}, {"0.5", Double.class},
				{"(function () {})", JsMetaObject.class}, {"({})", Value.class}, {"[1]", Value.class},
				{"p.Person", JsProxyConstructorExecutable.class}, {"h", StringBuilder.class}};
		// h must be bound before the loop evaluates it, and the StringBuilder comes back with its
		// own class.
		context.getBindings("js").putMember("h", new StringBuilder());
		for (Object[] c : cases) {
			Value v = eval((String) c[0]);
			Object o = JsValue.getObject(v);
			assertSame(c[1], JsValue.getType(v), (String) c[0]);
			// A result that is a Value is compared as Value.class and null as null.
			assertSame(c[1], o == null ? null : o instanceof Value ? Value.class : o.getClass(), (String) c[0]);
		}
		// 2 ** 40 is 1099511627776, which must arrive as a long without loss.
		assertEquals(1099511627776L, JsValue.getObject(eval("2 ** 40")));
		assertEquals("null", JsValue.toString(eval("undefined")));
		// A Date has no mapped type, so getType throws JScriptRuntimeException, and get refuses
		// null unless its second argument is true.
		assertThrows(JScriptRuntimeException.class, () -> JsValue.getType(eval("new Date()")));
		assertThrows(JScriptException.class, () -> JsTools.get(eval("null")));
		assertNull(JsTools.get(eval("null"), true));
	}
}
