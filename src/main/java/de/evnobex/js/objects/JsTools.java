package de.evnobex.js.objects;

import de.evnobex.js.JScriptException;
import de.evnobex.js.JScriptRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Random;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyObject;

public class JsTools {

	public static String global = "globalThis";
	
	/**
	 * Returns a nearly unique random string.
	 * @return
	 */
	private static String randomString() {
		Random rand = new Random();
		// Concatenating a random long and the current millis in hex gives names like
		// "1f3a..."+"18c..." with no separator, used only as an identifier suffix, which hex
		// digits keep valid.
		return Long.toHexString(rand.nextLong()) + Long.toHexString(System.currentTimeMillis());
	}
	
	public static String readFromClassPath(String path)  {
		// read from classpath
		try (final InputStream input = JsTools.class.getResourceAsStream(path)) {
			
			if(input==null) {
				throw new JScriptRuntimeException("Init file '"+path+"' not found!");
			}
			
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final byte[] data = new byte[1024];
			
			int nRead;
			while ((nRead = input.read(data, 0, data.length)) != -1) {
			  buffer.write(data, 0, nRead);
			}

			buffer.flush();	
			return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
			
		} catch (IOException e) {
			throw new JScriptRuntimeException(e);
		}
	}
	
	/**
	 * Types of wrapper code stored in separated files.
	 */
	private enum WrapperType {
		
		CALLER("graal.caller.js"), 
		OBJECT("graal.object.js"),
		;
		
		private String file;
		private String code;
		
		WrapperType(String file)  {
			this.file = file;
		}
		
		public String getCode() {
			// Loaded lazily on first use and kept for the life of the enum constant; there is no
			// locking, so two threads may both read the file.
			if(code == null) {
				this.code = readFromClassPath("/de/evnobex/js/"+file);
			}
			return code;
		}
	}
	
	/**
	 * Shared across all contexts and never pruned except by cleanUp; a Value cached here stays
	 * tied to the context it came from.
	 */
	protected static HashMap<Object,Value> valueMap = new HashMap<Object,Value>();
	
	public static void cleanUp()  {
		valueMap.clear();
	}
	
	/**
	 * Returns a JsGlobalThis to access global bindings.
	 * @param c Context
	 * @return JsGlobalThis
	 */
	public static JsGlobalThis getGlobalThis(Context c) {
		// Expects globalThis in the bindings to be a JsGlobalThis proxy; anything else fails with
		// a ClassCastException or on asProxyObject.
		return (JsGlobalThis)c.getBindings("js").getMember(JsTools.global).asProxyObject();
	}
	
	public static boolean isIdentifier(String s)  {
		return s.matches("[a-zA-Z$_][a-zA-Z0-9$_]*");
	}
	
	/**
	 * Wraps a ProxyObject with a proxy instance of type 'type'.
	 * 
	 * @param c Context
	 * @param o ProxyObject
	 * @param key (optional) key if it is a caller and part of a object/map
	 * @param type Type of wrapper instance: WrapperType.CALLER, WrapperType.OBJECT
	 * @param volat TRUE if this instance is volatile and should not stored
	 * @return
	 */
	protected static Value wrap(Context c, ProxyObject o, String key, WrapperType type, boolean volat) {
		if(o == null) return null;
		
		// value already exists, return stored value
		if(valueMap.containsKey(o)) {
			return valueMap.get(o);
		}
		
		// create a random long identifier name
		final String name = randomString();
		
		c.getBindings("js").putMember("__name"+name, o);
	
		// The proxy is handed over via a global binding under a random name; key is passed as an
		// argument, so its text never becomes code, and a null key arrives as the string 'null'.
		final String code = "(function(obj,name,key) {"+type.getCode()+"})";
	
		final Value r = c.eval("js", code).execute(c.getBindings("js").getMember("__name"+name), "__name"+name, String.valueOf(key));
		
		// The temporary global is deleted only after the wrapper has run; it must already have
		// read it through its obj parameter.
		c.eval("js", "delete __name"+name);
		
		// Volatile wrappers, and every caller wrapper, are never cached, so each call builds a new
		// one.
		if(!volat) {
			valueMap.put(o, r);
		}
		
		return r;
	}
	
	
	// Object.create(null)
	/**
	 * Empty object without a prototype.
	 * @return Value
	 */
	public static Value emptyObject() {
		Context c = Context.getCurrent();
		
		// Object.create(null) yields an object with no prototype, so it inherits no members such
		// as toString or hasOwnProperty.
		final String code = "Object.create(null)";
	
		return c.eval("js", code);
	}
	
	/**
	 * Returns the prototype of a JavaScript function object.
	 * 
	 * @return Value
	 */
	public static Value objectPrototype() {
		Context c = Context.getCurrent();
		
		// Wrapped in a block so the let binding does not leak into the global scope; the block's
		// value is its last expression.
		final String code = " { let p = new Function(); Object.getPrototypeOf(p) }";
	
		return c.eval("js", code);
	}
	
	/**
	 * Wraps a object o proxied to a Value {@link WrapperType#OBJECT}.
	 * @param c Context
	 * @param o ProxyObject
	 * @return Value
	 */
	public static Value wrap(Context c, ProxyObject o) {
		return  wrap(c,o,null,WrapperType.OBJECT,false);
	}
	
	/**
	 * Wraps a object o proxied to a Value using the current context.
	 * {@link WrapperType#OBJECT}.
	 * 
	 * @param o ProxyObject
	 * @return Value
	 */
	public static Value wrap(ProxyObject o) {
		return wrap(Context.getCurrent(),o,null,WrapperType.OBJECT,false);
	}
	
	/**
	 * Wraps a object o proxied to a Value using the current context with caller 'key'.
	 * {@link WrapperType#OBJECT}
	 * 
	 * @param o ProxyObject
	 * @param key key if it is a caller and part of a object/map
	 * @return Value
	 */
	public static Value wrap(ProxyObject o, String key) {
		return wrap(Context.getCurrent(),o,key,WrapperType.OBJECT,false);
	}
	
	/**
	 * Wraps a caller o proxied to a Value using the current context with caller 'key'.
	 * {@link WrapperType#CALLER}.
	 * 
	 * @param o ProxyObject
	 * @param key key if it is a caller and part of a object/map
	 * @return Value
	 */
	public static Value wrapCaller(ProxyObject o, String key) {
		return wrap(Context.getCurrent(),o,key,WrapperType.CALLER,true);
	}
	
	/**
	 * Wraps a object o proxied to a Value as {@link WrapperType#OBJECT} using the current context.
	 * Note: Proxies of objects are cached and thus will only be created once.
	 * This option is for single use objects, thus not cached.
	 * 
	 * 
	 * @param o ProxyObject
	 * @return Value
	 */
	public static Value wrapVolatile(ProxyObject o) {
		return wrap(Context.getCurrent(),o,null,WrapperType.OBJECT,true);
	}

	/**
	 * Get object from a Value.
	 * 
	 * @param v Value
	 * @return Object
	 * @throws JScriptException
	 */
	public static Object get(Value v) throws JScriptException {
		return get(v,false);
	}
	
	/**
	 * Get object from a Value.
	 * 
	 * @param v Value
	 * @param acceptNull TRUE if NULL is fine otherwise and exception is thrown.
	 * @return
	 * @throws JScriptException
	 */
	public static Object get(Value v, boolean acceptNull) throws JScriptException {
		if(v == null || v.isNull()) {
			if(acceptNull) return null;
			throw new JScriptException("Value may not be null!");
		}
		
		// is single array - fix
		if(v.hasArrayElements() && v.getArraySize()==1) {
			return get(v.getArrayElement(0), acceptNull);
		}
		
		// Only values typed as Value, that is maps and other guest objects, are read through their
		// __object member; every other type throws.
		if(JsValue.getType(v) == Value.class) {
			final Value obj = v.getMember("__object");
			if(obj != null) {
				return JsValue.getObject(obj);
			}
			return null;
		} else {	
			throw new JScriptException("Class '"+JsValue.getType(v)+"' not supported!");
		}
	}
	
	/**
	 * Get object from a Object.
	 * 
	 * @param v Value
	 * @return Object
	 * @throws JScriptException
	 */
	public static Object get(Object v) throws JScriptException {
		return get((Value)v);
	}
	
	/**
	 * Takes the code and creates a JavaScript function.
	 * 
	 * @param context JavaScript context
	 * @param code JavaScript code
	 * @return Function as Value
	 * @throws JScriptException
	 */
	public static Value asCode(Context context, String code) throws JScriptException {
		
		if(code==null || code.trim().equals("")) { 
			code = "";
		}
		
		// enter context
		context.enter();
		
		try {
			// An empty or null body yields a function that returns undefined.
			String function = "(function() { "+code+" })";
			
			return context.eval("js", function);
		} finally {
			// leave context
			context.leave();
		}
	}
	
	/**
	 * Returns the function if it is a function type,
	 * a function will be created by code (string)
	 * or throws an exception.
	 * 
	 * @param context JavaScript context
	 * @param value Value as function as javascript code as string- 
	 * @return Value
	 * @throws JScriptException
	 */
	public static Value getFunction(Context context, Value value) throws JScriptException {
		
		if(value == null) return null;
		
		// fits a function?
		if(value.canExecute()) {
			return value;
		} else 
		// fits a string?
		if(value.isString()) {
			return asCode(context,value.asString());
		} else
		// no more alternatives!
		throw new JScriptException("Not a function");
	}
	
	/**
	 * Parses a json string to a JavaScript object
	 * @param context JavaScript context
	 * @param text JSON as string
	 * @return
	 */
	public static Value parseJson(Context context, String text) {
		// The text is passed in through a binding rather than spliced into the source, so quotes
		// inside the JSON need no escaping.
		String name = "__name"+randomString();
		
		context.getBindings("js").putMember(name,text);

		Value json = context.eval("js","JSON.parse("+name+")");
			
		context.getBindings("js").removeMember(name);
		
		return json;
	}

	/**
	 * Calls a JavaScript function in JsMetaInterface function based on java Object 'thisobject'.
	 * 
	 * @param context JavaScript context
	 * @param thisObject Java object as 'this' in JavaScript.
	 * @param meta JsMetaInterface 
	 * @return Object
	 * @throws JScriptException
	 */
	public static Object apply(Context context, Object thisObject, JsMetaInterface meta) throws JScriptException {
		return apply(context,thisObject,meta,null);
	}

	/**
	 * Calls a JavaScript function in JsMetaInterface function based on java Object 'thisobject'.
	 * 
	 * @param context JavaScript context
	 * @param thisObject Java object as 'this' in JavaScript.
	 * @param meta JsMetaInterface 
	 * @param arguments as object[]
	 * @return Object
	 * @throws JScriptException
	 */
	public static Object apply(Context context, Object thisObject, JsMetaInterface meta, Object[] arguments) throws JScriptException {
		
		Value function = getFunction(context, meta.getValue());
		
		if(function==null) throw new JScriptException("Function may not be null!");
		
		String nf = "__fun"+randomString(); // n(ame)f(unction)
		String nt = "__this"+randomString(); // n(ame)t(his)
		
		// The wrapper forwards its own arguments to apply, so the Java array elements become the
		// call arguments, and the Java object becomes 'this'.
		String code = "(function () { return "+global+"['"+nf+"'].apply("+global+"['"+nt+"'],arguments); })";
		
		var globalThis = getGlobalThis(context);
		
		// Setup functions and objects through temporary variables
		globalThis.putLocalMember(nf, function);
		globalThis.putLocalMember(nt, thisObject);
		
		Value v = context.eval("js", code);
		
		// A null argument array is turned into an empty call rather than a single null argument.
		Value r = (arguments==null?v.execute(new Object[] {}):v.execute(arguments));
		
		// Restore functions and objects through temporary variables
		globalThis.removeLocalMember(nf);
		globalThis.removeLocalMember(nt);
		
		return JsValue.getObject(r);
	}
	
	/**
	 * Calls a JavaScript function with argument in JsMetaInterface function as an constructor.
	 * 
	 * @param context JavaScript context
	 * @param meta JsMetaInterface 
	 * @return Object
	 * @throws JScriptException
	 */
	public static Object callNew(Context context, JsMetaInterface meta) throws JScriptException {
		return callNew(context,meta,null);
	}

	/**
	 * Calls a JavaScript function with arguments in JsMetaInterface function as an constructor
	 * with given arguments in arguments as Object[].
	 * 
	 * @param context JavaScript context
	 * @param meta JsMetaInterface 
	 * @param arguments as Object[]
	 * @return Object
	 * @throws JScriptException
	 */
	public static Object callNew(Context context, JsMetaInterface meta, Object[] arguments) throws JScriptException {
		
		Value function = meta.getValue();
		
		String nf = "__fun"+randomString(); // n(ame)f(unction)
		
		// The wrapper spreads its own arguments, so the Java array elements become the
		// constructor's arguments.
		String code = "(function () { return new "+global+"['"+nf+"'](...arguments); })";
		
		var globalThis = getGlobalThis(context);
		
		// Setup functions and objects through temporary variables
		globalThis.putLocalMember(nf, function);
		
		Value v = context.eval("js", code);
		
		// A null argument array becomes an empty newInstance call.
		Value r = (arguments==null?v.newInstance(new Object[] {}):v.newInstance(arguments));
		
		// Restore functions and objects through temporary variables
		globalThis.removeLocalMember(nf);
		
		return JsValue.getObject(r);
	}
}
