/*
 * Turns a GraalVM polyglot Value into a plain Java object (getObject) and reports the Java class
 * that conversion gives (getType), with toString built on getObject. Both methods test the Value's
 * kind in the same order, so a Value that matches several tests is decided by the first one. The
 * two differ for dates and durations, which getObject converts but getType rejects. JsTools.get
 * relies on getType answering Value.class for maps and arrays before it reads their __object
 * member.
 */
package de.evnobex.js.objects;

import de.evnobex.js.JScriptRuntimeException;

import java.util.Map;

import org.graalvm.polyglot.Value;

/**
 * Helper class to deal with Values.
 */
public class JsValue {
	
	/**
	 * Check for type and return string representation
	 * @param value
	 * @return string
	 */
	public static String toString(Value value) {
		// Both a Java null and a guest null become the text "null"; a Map or array comes back as
		// the Value itself, so it prints through Value.toString.
		Object o = getObject(value);
		if(o!=null) {
			return o.toString();
		}
		return "null";
	}
	
	/**
	 * Check for type and return object
	 * @param value
	 * @return Object
	 */
	public static Object getObject(Value value) {
		// A Java null is tested before any Value method is called, so it never reaches isNull and
		// yields null.
		if(value == null) {
			return null;
		} else
		if(value.isNull()) {
			return null;
		} else
		if(value.isBoolean()) {
			return value.asBoolean();
		} else
		if(value.isDate()) {
			return value.asDate();
		} else
		if(value.isDuration()) {
			return value.asDuration();
		} else
		if(value.isException()) {
			throw new JScriptRuntimeException("Not yet implemented!");
		} else
		if(value.isHostObject()) {
			// Host objects are unwrapped to the Java instance that was handed to the guest, so the
			// caller gets that instance and not a copy.
			return value.asHostObject();
		} else
		if(value.isInstant()) {
			throw new JScriptRuntimeException("Not yet implemented!");
		} else
		if(value.isMetaObject()) {
			return new JsMetaObject(value);
		} else
		if(value.isNativePointer()) {
			throw new JScriptRuntimeException("Not yet implemented!");
		} else
		if(value.isNull()) {
			return null;
		} else
		if(value.isNumber()) {
			// A whole number that fits an int becomes Integer, one that fits only a long becomes
			// Long, and any other number becomes Double.
			if(value.fitsInByte()) {
				return value.asInt();
			} else
			if(value.fitsInInt()) {
				return value.asInt();
			} else
			if(value.fitsInLong()) {
				return value.asLong();
			} else
			if(value.fitsInDouble()) {
				// A fraction such as 0.5 fails every whole-number test and lands here as a Double.
				return value.asDouble();
			} else
			if(value.fitsInFloat()) {
				return value.asFloat();
			} else
			if(value.fitsInShort()) {
				return value.asInt();
			} else {
				throw new JScriptRuntimeException("Unsupported number!");
			}
		} else
		if(value.isProxyObject()) {
			return value.asProxyObject();
		} else
		if(value.isString()) {
			return value.asString();
		} else
		if(value.isTime()) {
			throw new JScriptRuntimeException("Not yet implemented!");
		} else
		if(value.isTimeZone()) {
			throw new JScriptRuntimeException("Not yet implemented!");
		} else
		if(value.as(Object.class) instanceof Map) {
			return value;
		} else
		if(value.hasArrayElements()) {
			return value;
		} else {
			// The message names the Java class that as(Object.class) produced, which shows what
			// kind of guest value was rejected.
			throw new JScriptRuntimeException("Unsupported type: "+value.as(Object.class).getClass());
		}
	}
	
	/**
	 * Check for type and return the type.
	 * @param value
	 * @return Class
	 */
	public static Class<?> getType(Value value) {
		if(value == null) {
			return null;
		} else
		if(value.isNull()) {
			return null;
		} else
		if(value.isBoolean()) {
			return Boolean.class;
		} else
		if(value.isDate()) {
			throw new JScriptRuntimeException("Not yet implemented!");
		} else
		if(value.isDuration()) {
			throw new JScriptRuntimeException("Not yet implemented!");
		} else
		if(value.isException()) {
			throw new JScriptRuntimeException("Not yet implemented!");
		} else
		if(value.isHostObject()) {
			// This reports the real Java class of the wrapped instance, unlike the Value.class
			// given for maps and arrays.
			return value.asHostObject().getClass();
		} else
		if(value.isInstant()) {
			throw new JScriptRuntimeException("Not yet implemented!");
		} else
		if(value.isMetaObject()) {
			return JsMetaObject.class;
		} else
		if(value.isNativePointer()) {
			throw new JScriptRuntimeException("Not yet implemented!");
		} else
		if(value.isNull()) {
			return null;
		} else
		if(value.isNumber()) {
			// Same ordering as getObject: 300 reports Integer, 2^40 Long, 0.5 Double.
			if(value.fitsInByte()) {
				return Integer.class;
			} else
			if(value.fitsInInt()) {
				return Integer.class;
			} else
			if(value.fitsInLong()) {
				return Long.class;
			} else
			if(value.fitsInDouble()) {
				return Double.class;
			} else
			if(value.fitsInFloat()) {
				return Float.class;
			} else
			if(value.fitsInShort()) {
				return Integer.class;
			} else {
				throw new JScriptRuntimeException("Unsupported number!");
			}
		} else
		if(value.isProxyObject()) {
			// A proxy reports its own Java class, for example JsGlobalThis for the global
			// bindings, which getGlobalThis casts to.
			return value.asProxyObject().getClass();
		} else
		if(value.isString()) {
			return String.class;
		} else
		if(value.isTime()) {
			throw new JScriptRuntimeException("Not yet implemented!");
		} else
		if(value.isTimeZone()) {
			throw new JScriptRuntimeException("Not yet implemented!");
		} else
		if(value.as(Object.class) instanceof Map) {
			return Value.class;
		} else
		if(value.hasArrayElements()) {
			return Value.class;
		} else {
			throw new JScriptRuntimeException("Unsupported type: "+value.as(Object.class).getClass());
		}
	}
}
