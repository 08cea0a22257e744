package de.evnobex.js.objects;

import de.evnobex.js.example.Person;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Value;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * A fresh, entered js context per test, set up as the example does: JsGlobalThis installed and a
 * Person bound as p.
 */
abstract class ScriptTestBase {

	protected Context context;
	protected Person p;

	@BeforeEach
	void openContext() {
		// Clears cached wrappers and the prototype, so no test sees objects from another.
		JsTools.cleanUp();
		JsProxyObject.initPrototype();
		context = Context.newBuilder("js").allowHostAccess(HostAccess.ALL).build();
		// Entered so the Value calls in the tests run against this context.
		context.enter();
		Value bindings = context.getBindings("js");
		bindings.putMember(JsTools.global, new JsGlobalThis(bindings));
		p = new Person();
		bindings.putMember("p", JsTools.wrap(p));
	}

	@AfterEach
	void closeContext() {
		// Leave before close, pairing with the enter above.
		context.leave();
		context.close();
	}

	protected Value eval(String script) {
		return context.eval("js", script);
	}
}
