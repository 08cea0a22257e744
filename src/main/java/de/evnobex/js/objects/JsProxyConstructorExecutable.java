/*
 * Exposes a Java constructor to GraalVM scripts as a callable function object. Calling it and
 * using it with new both build a Java instance by reflection and return it wrapped by
 * JsTools.wrap. The class of the held constructor object decides which Java type is instantiated.
 * That same object also handles member reads, key listings, presence checks and writes, except for
 * toString. Fixed leading arguments given at construction go in front of every script argument.
 */
package de.evnobex.js.objects;

import de.evnobex.js.JScriptLogging;
import de.evnobex.js.JScriptLoggingFactory;
import de.evnobex.js.JScriptRuntimeException;
import de.evnobex.js.NotImplementedException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;
import org.graalvm.polyglot.proxy.ProxyInstantiable;
import org.graalvm.polyglot.proxy.ProxyObject;

public class JsProxyConstructorExecutable extends JsProxyObject implements ProxyObject, ProxyExecutable, ProxyInstantiable {
	private final static JScriptLogging logger = JScriptLoggingFactory.getLogger(JsProxyConstructorExecutable.class);
	
	final private Object object;
	final private ProxyObject constructor;
	final private String key;
	final private Object[] defaultParameter;
	
	public JsProxyConstructorExecutable(Object object,ProxyObject constructor,String key,Object... defaultParameter) {
		logger.debug("JsProxyConstructorExecutable " + key + " " + constructor + " " + object);
		this.object=object;
		this.constructor=constructor;
		this.key=key;
		this.defaultParameter=defaultParameter;
		
		// init runs only after every field has been assigned.
		super.init(this);
	}
	
	
	protected Object newInstance() {
		logger.debug("GET CONSTRUCTOR newInstance");
		return JsTools.objectPrototype();
	}	

	public ProxyObject getConstructor() {
		logger.debug("GET CONSTRUCTOR constructor");
		return constructor;
	}
	
	public void setConstructor(Object o) {
		logger.debug("SET CONSTRUCTOR constructor"+o);
		throw new NotImplementedException();
	}

	public String getKey() {
		return key;
	}
	
	public Object getObject() {
		return object;
	}

	@Override
	public Object execute(Value... arguments) {
		logger.debug("EXECUTE " + Arrays.toString(arguments));
		// A plain call and new behave the same, so F(x) and new F(x) both create an instance.
		return newInstance(arguments);
	}

	@Override
	public Object newInstance(Value... arguments) {
		logger.debug("NEW INSTANCE " + Arrays.toString(arguments) + " " + key +" "+Arrays.toString(defaultParameter));
		List<Class<?>> types=new ArrayList<>();
		List<Object> objects=new ArrayList<>();

		// Default parameters go first and are typed by their runtime class, so with
		// defaultParameter ("ctx") and one script argument the lookup asks for a constructor of
		// String followed by that argument's type.
		for(Object o:defaultParameter) {
			types.add(o.getClass());
			objects.add(o);
		}
		
		for(Value v:arguments) {
			types.add(JsValue.getType(v));
			Object o=JsValue.getObject(v);
			objects.add(o);
		}
		
		try {
			Constructor<? extends ProxyObject> c = null;
			try {
				try {
					// getConstructor needs an exact match of public parameter types; it applies no
					// widening or boxing conversion.
					c = constructor.getClass().getConstructor(types.toArray(new Class[0]));
				}catch(Throwable t) {
					t.printStackTrace();
					throw t;
				}
			} catch (NoSuchMethodException e) {
				// Fallbacks apply only to a single script argument: a null retries with no script
				// arguments, and a script array is spread, so new F([1, 2]) retries as new F(1,
				// 2); the default parameters are added again on each retry.
				if(arguments.length==1) {
					if(arguments[0].isNull()) {
						//Try without parameter
						return newInstance(new Value[0]);
					}
					Value[] va=null;
					if(arguments[0].hasArrayElements()) {
						va=new Value[(int) arguments[0].getArraySize()];
						for(int i=0;i<va.length;i++) {
							va[i]=arguments[0].getArrayElement(i);
						}
						
						return newInstance(va);
					}else {
						throw new JScriptRuntimeException("No such constructor exception: "+constructor.getClass().getName()+"["+types+"]");
					}
				}else {
					throw new JScriptRuntimeException("No such constructor exception: "+constructor.getClass().getName()+"["+types+"]");					
				}
			}
		
			// The argument values line up with the types list, defaults first, so the constructor
			// found receives them in that order.
			return JsTools.wrap(c.newInstance(objects.toArray()));
		} catch (SecurityException e) {
			throw new JScriptRuntimeException(e);
		} catch (InstantiationException e) {
			throw new JScriptRuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new JScriptRuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new JScriptRuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new JScriptRuntimeException(e);
		}
	}	
	
	public String toString() {
		return "function " + key + "() { " + toSource() + " }";
	}

	public String getToStringTag() {
        return "Function";
    }

	
    public String toSource() {
        return "[ native code ]";
    }
    


    @Override
	public Object getMember(String key) {
    	logger.debug("const getMEMBER: " + key);
    	
    	// Only toString comes from the base class; every other name, like the key listing,
    	// presence checks and writes below, goes to the wrapped constructor object.
    	if(key.equals("toString")) {
    		return super.getMember(key);
    	}
    	return constructor.getMember(key);
    }
    
    @Override
    public Object getMemberKeys() {
		logger.debug("const MEMBERkeys: ("+this.getClass().getName()+") ");
        return constructor.getMemberKeys();
    }

    @Override
    public boolean hasMember(String key) {
    	boolean has=constructor.hasMember(key);
    	logger.debug("const hasMEMBER: " + key+" "+has);
        return has;
    }

    @Override
    public void putMember(String key, Value value) {
		logger.debug("const putMEMBER: "+key);
		constructor.putMember(key, value);
    }

}
