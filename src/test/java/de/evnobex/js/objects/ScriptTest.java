/*
 * Drives the bound Person p from script code: property writes that reach Java fields and setters,
 * methods used with call, bind and new, the p.Person constructor, members a script adds or
 * deletes, iteration, prototypes, number conversion, argument spreading, varargs and failures. run
 * gives the script's result as text, and error gives the message of the PolyglotException the
 * script must throw.
 */
package de.evnobex.js.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evnobex.js.JScriptException;
import de.evnobex.js.NotImplementedException;
import de.evnobex.js.example.Person;

import org.graalvm.polyglot.PolyglotException;
import org.junit.jupiter.api.Test;

/**
 * Host objects, their methods and constructors as scripts use them (jobs 2, 3 and 4).
 */
class ScriptTest extends ScriptTestBase {

	private String run(String script) {
		return JsValue.toString(eval(script));
	}

	private String error(String script) {
		// assertThrows fails the test if the script finishes without an error.
		return assertThrows(PolyglotException.class, () -> eval(script)).getMessage();
	}

	@Test
	void hostObjectInScript() {
		// The script's writes must reach Java: getName returns "Ann" and age is 30, while secret
		// is neither in p nor listed in Object.keys.
		assertEquals("Hello Bob, I am Ann|30|true|true|false|false|[object Person]", run(
				"p.name = 'Ann'; p.age = 30;"
				+ "[p.greet('Bob'), p.age, 'name' in p, Object.keys(p).includes('name'),"
				+ " 'secret' in p, Object.keys(p).includes('secret'), String(p)].join('|')"));
		assertEquals("Ann", p.getName());
		assertEquals(30, p.age);
	}

	@Test
	void methodAsFunction() {
		// With another Person as this, greet uses its name, Q. With {}, null, a bound p, or new
		// p.greet('z') turned to text, the greeting names nobody.
		assertEquals("greet|Hello x, I am Q|Hello w, I am nobody|Hello n, I am nobody|Hello y, I am nobody|Hello z, I am nobody", run(
				"[p.greet.name, p.greet.call(new p.Person('Q'), 'x'), p.greet.call({}, 'w'), p.greet.call(null, 'n'), p.greet.bind(p)('y'),"
				+ " String(new p.greet('z'))].join('|')"));
	}

	@Test
	void constructorInScript() throws JScriptException {
		assertEquals("Ann|[object Person]|function Person() { [ native code ] }|nobody", run(
				"var q = new p.Person('Ann'); [q.name, String(q), String(p.Person), p.Person.name].join('|')"));
		assertEquals("T", run("var C = p.Person; C.name = 'T'; C.name"));
		assertInstanceOf(Person.class, JsTools.get(eval("new p.Person('Ann')")));
		// No Person constructor takes a number, so the message names the class.
		assertTrue(error("new p.Person(5)").contains("No such constructor exception: " + Person.class.getName()));
	}

	@Test
	void addedMembersShadowAndComeLast() {
		// A script value assigned to greet shadows the method, the added extra comes last in
		// Object.keys, and delete removes it.
		assertEquals("1|2|true|false|extra", run(
				"p.greet = 1; p.extra = 2; var keys = Object.keys(p);"
				+ "[p.greet, p.extra, delete p.extra, 'extra' in p, keys[keys.length - 1]].join('|')"));
		// delete p.name returns true, yet the Java field remains, so p.name still reads "nobody";
		// defineProperty adds d with value 3.
		assertEquals("true|nobody|true|3", run(
				"Object.defineProperty(p, 'd', {value: 3}); [delete p.name, p.name, 'd' in p, p.d].join('|')"));
	}

	@Test
	void getterOnlyMemberRefusesWrite() {
		// javaClassName is read-only here, so a write fails with "Unsupported property type".
		assertTrue(error("p.javaClassName = 'x'").contains("Unsupported property type"));
	}

	@Test
	void iterationEnds() {
		// for-of must yield each distinct key of Object.keys, and for-in must run once per key, so
		// both iterations end.
		assertEquals(eval("new Set(Object.keys(p)).size").asInt(),
				eval("var s = new Set(); for (const k of p) s.add(k); s.size").asInt());
		assertEquals(eval("Object.keys(p).length").asInt(), eval("var n = 0; for (var k in p) n++; n").asInt());
	}

	@Test
	void prototypeMembers() {
		// The prototype starts as Function.prototype, which is why p.apply is a function, and
		// setPrototypeOf replaces it so that hi becomes callable.
		assertEquals("function|true|hi", run(
				"var r = [typeof p.apply, Object.getPrototypeOf(p) === Function.prototype];"
				+ "Object.setPrototypeOf(p, {hi: function () { return 'hi'; }}); r.push(p.hi()); r.join('|')"));
	}

	@Test
	void numbersReachIntLongAndDoubleMembers() {
		// Script numbers must reach int, long and double parameters: twice(300) is 600, big(5) is
		// 6, half(3) is 1.5.
		assertEquals("600|300|6|1.5|0.25", run("[p.twice(300), (p.age = 300, p.age), p.big(5), p.half(3), p.half(0.5)].join('|')"));
	}

	@Test
	void singleArraySpreadsAndSingleNullRetries() {
		// A lone array is spread over the parameters, so both gets "a" and "b", and
		// Person(['Ann']) uses the String constructor; a lone null falls back so that name stays
		// "nobody".
		assertEquals("a|b|Ann|nobody", run("[p.both(['a', 'b']), new p.Person(['Ann']).name, new p.Person(null).name].join('|')"));
	}

	@Test
	void varargsNoMatchAndThrowingMethods() {
		// sum gets 1, 2 and 3 as varargs for 6, and one array [4, 5] for 9.
		assertEquals("6|9", run("[p.sum(1, 2, 3), p.sum([4, 5])].join('|')"));
		// No twice takes a string, so the call fails with the method named in the message.
		assertTrue(error("p.twice('x')").contains("No such method exception: " + Person.class.getName() + ".twice"));
		PolyglotException e = assertThrows(PolyglotException.class, () -> eval("p.match()"));
		// match is reachable from scripts but throws NotImplementedException, which arrives as the
		// host exception's cause.
		assertInstanceOf(NotImplementedException.class, e.asHostException().getCause());
	}

	@Test
	void getGivesBackTheProxy() throws JScriptException {
		// get must return the very Person, also when it was wrapped with a second argument; a
		// method comes back as a JsProxyExecutable named greet, and a string is refused.
		assertSame(p, JsTools.get(eval("p")));
		Person q = new Person();
		assertSame(q, JsTools.get(JsTools.wrap(q, "it's")));
		JsProxyExecutable greet = (JsProxyExecutable) JsTools.get(eval("p.greet"));
		assertEquals("greet", greet.getName());
		assertNotSame(p, greet);
		assertThrows(JScriptException.class, () -> JsTools.get(eval("'text'")));
	}
}
