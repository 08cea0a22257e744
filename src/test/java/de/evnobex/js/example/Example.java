/*
 * Reads all of standard input as a UTF-8 script and runs it in an entered js context with full
 * host access, JsGlobalThis installed under JsTools.global and a wrapped Person bound as p. It
 * prints the result through JsValue.toString; on a script failure it prints the PolyglotException
 * message and exits with status 1.
 */
package de.evnobex.js.example;

import de.evnobex.js.objects.JsGlobalThis;
import de.evnobex.js.objects.JsTools;
import de.evnobex.js.objects.JsValue;

import java.nio.charset.StandardCharsets;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;

/**
 * Runs the script read from standard input with a Person bound as p, and prints its result.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String script = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
		// The try-with-resources closes the context on every path, and the option turns off the
		// engine's interpreter-only warning so that only the script's result reaches standard
		// output.
		try (Context context = Context.newBuilder("js").allowHostAccess(HostAccess.ALL).option("engine.WarnInterpreterOnly", "false").build()) {
			context.enter();
			Value bindings = context.getBindings("js");
			// JsGlobalThis receives the bindings, so any member it does not hold itself is read
			// from and written to them.
			bindings.putMember(JsTools.global, new JsGlobalThis(bindings));
			bindings.putMember("p", JsTools.wrap(new Person()));
			System.out.println(JsValue.toString(context.eval("js", script)));
		} catch (PolyglotException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}
}
