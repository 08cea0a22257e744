/*
 * A host class that scripts reach through JsTools.wrap: a private name with getter and setter, a
 * public age field, methods taking int, long, double, String and varargs, one @Internal method,
 * and a factory for a script-side Person constructor. Both constructors set their fields before
 * they call init(this).
 */
package de.evnobex.js.example;

import de.evnobex.js.objects.Internal;
import de.evnobex.js.objects.JsProxyConstructorExecutable;
import de.evnobex.js.objects.JsProxyObject;
import de.evnobex.js.objects.JsTools;

/**
 * The example's host class: what a script may try through JsTools.wrap.
 */
public class Person extends JsProxyObject {

	private String name = "nobody";
	public int age;

	public Person() {
		init(this);
	}

	public Person(String name) {
		this.name = name;
		init(this);
	}

	@Override
	protected Object newInstance() {
		return JsTools.objectPrototype();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String greet(String other) {
		return "Hello " + other + ", I am " + name;
	}

	public int twice(int n) {
		return 2 * n;
	}

	public double half(double d) {
		return d / 2;
	}

	public long big(long l) {
		return l + 1;
	}

	public String both(String a, String b) {
		return a + "|" + b;
	}

	public int sum(int... numbers) {
		int s = 0;
		for (int n : numbers) {
			s += n;
		}
		return s;
	}

	@Internal
	public String secret() {
		return "hidden";
	}

	public JsProxyConstructorExecutable constructorPerson() {
		// Scripts see this as p.Person; new p.Person('Ann') picks the String constructor, and
		// arguments that match no constructor fail with "No such constructor exception".
		return new JsProxyConstructorExecutable(this, new Person(), "Person");
	}
}
