/*
 * Exposes one named public method of a Java object to GraalVM scripts as a callable function. A
 * call converts the script arguments to Java values and types through JsValue and first tries an
 * exact reflective lookup. If that fails, findMethod and findSubclass pick an overload, and
 * createParameterList packs trailing arguments into an array for a varargs parameter. Using it
 * with new just runs the method. The call overloads take a receiver and switch to that receiver's
 * own member of the same name when it is a JsProxyObject that has one.
 */
package de.evnobex.js.objects;

import de.evnobex.js.JScriptException;
import de.evnobex.js.JScriptLogging;
import de.evnobex.js.JScriptLoggingFactory;
import de.evnobex.js.JScriptRuntimeException;
import de.evnobex.js.NotImplementedException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;
import org.graalvm.polyglot.proxy.ProxyInstantiable;

public class JsProxyExecutable extends JsProxyObject implements ProxyExecutable,ProxyInstantiable {
	private final static JScriptLogging logger = JScriptLoggingFactory.getLogger(JsProxyExecutable.class);
	
	private final Object object;
	private final String key;
	
	
	public JsProxyExecutable(Object object, String key) {
		logger.debug("JsProxyExecutable "+key+" on "+object.getClass());
		this.object = object;
		this.key = key;
		super.init(this);
		logger.debug("JsProxyExecutable "+key + " done ");
	}

	@Override
	protected Object newInstance() {
		return JsTools.objectPrototype();
	}

	@Override
	public Object newInstance(Value... arguments) {
		logger.debug("instantiate "+key);
		// new has no separate meaning here: it runs the method and returns its result.
		return execute(arguments);
	}
	
	public Object execute(Object...arguments) {
		int n=arguments.length;
		Value[] values=new Value[n];
		for(int i=0;i<n;i++) {
			// Each plain Java argument is wrapped with Value.asValue; because values is a Value
			// array, the next call resolves to execute(Value...) and not back to this method.
			values[i]=Value.asValue(arguments[i]); 
		}
		return execute(values);
	}
	
	@Override
	public Object execute(Value... arguments) {
    	logger.debug("execute " + key+" on "+ object.getClass().getName());
    	Class<?> c = object.getClass();

    	List<Class<?>> types=new ArrayList<>();
    	List<Object> objects=new ArrayList<>();
    	// runtimeTypes feeds only the error logs in the catch blocks below.
    	List<Class<?>> runtimeTypes=new ArrayList<>();
    	

    	for(Value v:arguments) {
    		types.add(JsValue.getType(v));
    		Object o=JsValue.getObject(v);
    		objects.add(o);
    		runtimeTypes.add(o==null?null:o.getClass());
    	}
    	
    	Method m=null;
    	
    	try {
    		try {
    			// getMethod only finds a public method whose parameter types equal the computed
    			// types exactly; boxed-versus-primitive or subclass arguments fall through to
    			// findMethod.
    			m = c.getMethod(key,types.toArray(new Class[0]));
    			
    			
    			m.setAccessible(true);
    		
    			Object o = m.invoke(object, objects.toArray());
    			
    			logger.debug("success " + key+" on "+ object.getClass().getName()+": "+o);
    			
    			return o;
    		} catch (NoSuchMethodException e) {
    			m=findMethod(key,types.toArray(new Class[0]));
    			
    			if(m==null) {
    				// As in the constructor wrapper, a lone null argument retries with no
    				// arguments and a lone script array is spread into separate arguments, so
    				// f([1, 2]) becomes f(1, 2).
    				if(arguments.length==1) {
    					if(arguments[0].isNull()) {
    						//Try without parameter
    						return execute(new Value[0]);
    					}
    					Value[] va=null;
    					if(arguments[0].hasArrayElements()) {
    						va=new Value[(int) arguments[0].getArraySize()];
    						for(int i=0;i<va.length;i++) {
    							va[i]=arguments[0].getArrayElement(i);
    						}
    					}else {
    						throw new JScriptRuntimeException("No such method exception: "+object.getClass().getName()+"."+key+"["+types+"]");
    					}
    					
    	    				return execute(va);
    				}else {
    					throw new JScriptRuntimeException("No such method exception: "+object.getClass().getName()+"."+key+"["+types+"]");
    				}
    			}
    			
    			Object o=null;
    			m.setAccessible(true);
    			
    			Class<?>[] params=m.getParameterTypes();
    			// When the counts match, the arguments pass as they are unless the last parameter
    			// is an array and the last argument is not; for example, foo(String, int[]) called
    			// with ("a", 5) is invoked with ("a", int[]{5}).
    			if(params.length==objects.size()) {
    				Object last=objects.get(objects.size()-1);
    				if(!params[params.length-1].isArray()) {
    					o=m.invoke(object, objects.toArray());
    				}else if(params[params.length-1].isArray() && last!=null && last.getClass().isArray()) {
    					o=m.invoke(object, objects.toArray());
    				}else if(params[params.length-1].isArray() && (last==null || !last.getClass().isArray())) {
	    					List<Object> par=createParameterList(params, objects);
        					o=m.invoke(object, par.toArray());
    				}
    			}else {
    				// findMethod returns a method with fewer parameters than arguments only from
    				// its varargs pass, so here the last parameter is expected to be the array
    				// that collects the surplus.
    				Class<?> varpar=params[params.length-1]; 
    				if(varpar.isArray()) {
        					List<Object> par=createParameterList(params, objects);
        					
        					o=m.invoke(object, par.toArray());
    				}else {
    					throw new JScriptRuntimeException("Parameters do not match: "+Arrays.asList(m.getParameters())+" != "+objects);
    				}
    			}

    			logger.debug("success " + key+" on "+ object.getClass().getName()+": "+o);
    			
    			return o;
    		}
    	} catch (IllegalAccessException e) {
    		logger.error("Execute '"+key+"' Types : " + types  +" "+runtimeTypes+" "+Arrays.asList(m.getParameters())+" "+objects+" "+object);
    		throw new JScriptRuntimeException(e);
    	} catch (IllegalArgumentException e) {
    		logger.error("Execute '"+key+"' Types : " + types  +" "+runtimeTypes+" "+Arrays.asList(m.getParameters())+" "+objects+" "+object);
    		throw new JScriptRuntimeException(e);
    	} catch (InvocationTargetException e) {
    		// The target's own exception is unwrapped, so scripts see what the method threw rather
    		// than the reflection wrapper.
    		if(e.getCause()!=null) {
    			throw new JScriptRuntimeException(e.getCause());
    		}else {
    			throw new JScriptRuntimeException(e);
    		}
    	}catch(Throwable t) {
    		throw new JScriptRuntimeException(t);
    	}
	}

	/**
	 * Copies the leading fixed arguments and collects the rest into a new array of the last
	 * parameter's component type; for params (String, String[]) and objects ("a", "b", "c") it
	 * returns ["a", String[]{"b", "c"}].
	 */
	private List<Object> createParameterList(Class<?>[] params, List<Object> objects) {
		Class<?> varpar=params[params.length-1];
		List<Object> par=new ArrayList<>();
		for(int i=0;i<params.length-1;i++) {
			par.add(objects.get(i));
		}
		int pos=params.length-1;
		int len=objects.size()-(params.length-1);
		Class<?> componentType=varpar.getComponentType();
		Object arr=Array.newInstance(componentType, len);
		
		for(int i=0;i<len;i++) {
			Object value=objects.get(pos+i);
			// primitive components are unboxed by Array.set, Class.cast would reject the wrapper
			Array.set(arr, i, componentType.isPrimitive() ? value : componentType.cast(value));
		}

		par.add(arr);
		return par;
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

    /**
     * Looks only at public methods, inherited ones included, with the given name, taken in the
     * unspecified order of getMethods. Methods whose parameter count equals the argument count are
     * tried first, checking each parameter with findSubclass, and the first fit wins. Otherwise a
     * method with fewer or equal parameters qualifies if its last parameter is an array, its fixed
     * parameters fit, and every remaining argument fits the array's component type. Returns null
     * when nothing fits.
     */
    public Method findMethod(String name,Class<?>[] paramsTypes) {
    	Method[] methods=object.getClass().getMethods();
    	
    	List<Method> sameNames=new ArrayList<>();
    	
    	for(Method m:methods) {
    		if(m.getName().equals(name)) {
    			sameNames.add(m);
    		}
    	}

    	if(sameNames.isEmpty()) {
    		return null;
    	}

    	List<Method> sameCountOfParameters=new ArrayList<>();
    	List<Method> lessCountOfParameters=new ArrayList<>();
    	
    	for(Method m:sameNames) {
    		if(m.getParameterTypes().length==paramsTypes.length) {
    			sameCountOfParameters.add(m);
    			// Same-count methods are also kept for the varargs pass, so one loose value can
    			// fill a one-element varargs array.
    			lessCountOfParameters.add(m);
    		}else if(m.getParameterTypes().length<paramsTypes.length) {
    			lessCountOfParameters.add(m);
    		}
    	}
    	
    	if(sameCountOfParameters.isEmpty() && lessCountOfParameters.isEmpty()) {
    		return null;
    	}
    	
    	for(Method m:sameCountOfParameters) {
    		Class<?>[] params=m.getParameterTypes();
    		
    		boolean good=true;
    		for(int i=0;i<params.length && good;i++) {
    			good=findSubclass(paramsTypes[i],params[i]); 
    		}
    		
    		if(good) {
    			return m;
    		}
    	}
    	
    	for(Method m:lessCountOfParameters) {
    		Class<?>[] params=m.getParameterTypes();
    		if(params.length<1 || !params[params.length-1].isArray()) continue;
    		
    		
    		boolean good=true;
    		for(int i=0;i<params.length-1 && good;i++) {
    			good=findSubclass(paramsTypes[i],params[i]); 
    		}
    		
    		if(!good) continue;
    		
    		for(int i=params.length-1;i<paramsTypes.length && good;i++) {
    			good=findSubclass(paramsTypes[i],params[params.length-1].getComponentType());
    		}
    		
    		if(good) {
    			return m;
    		}
    	}

    	return null;
    }
    
    /**
     * True when paramType can be passed as param. A null type, meaning a script null, matches
     * anything, including primitives. int, boolean, byte and char take their wrappers; long also
     * takes Integer, and double takes Integer and Long, since a script writes 3.0 as 3.
     */
    private boolean findSubclass(Class<?> paramType,Class<?> param) {
    	if(paramType==null) {return true;}
			if(param==int.class     && param.isPrimitive() && paramType==Integer.class) {return true;}
			if(param==boolean.class && param.isPrimitive() && paramType==Boolean.class) {return true;}
			if(param==byte.class    && param.isPrimitive() && paramType==Byte.class) {return true;}
			if(param==char.class    && param.isPrimitive() && paramType==Character.class) {return true;}
			if(param==long.class    && param.isPrimitive() && (paramType==Long.class || paramType==Integer.class)) {return true;}
			if(param==double.class  && param.isPrimitive() && (paramType==Double.class || paramType==Integer.class || paramType==Long.class)) {return true;}
			
    	if(param==paramType) {return true;}
    	// Interfaces are matched against the directly declared interfaces of paramType and,
    	// through the recursion below, of each superclass; for paramType ArrayList and param List
    	// the direct check succeeds.
    	if(param.isInterface() && Arrays.asList(paramType.getInterfaces()).contains(param)) {return true;}
    	// Walking up superclasses lets a subclass argument match a parent-class parameter; the
    	// walk ends after Object, whose superclass is null, with false.
    	if(paramType.getSuperclass()!=null) {return findSubclass(paramType.getSuperclass(),param);}
    	return false;
    }
    
	@Override
	public Object getConstructor() {
		throw new NotImplementedException();
	}

	public Object getArguments() {
		throw new NotImplementedException();
	}

	public Object getCaller() {
		throw new NotImplementedException();
	}

	public String getDisplayName() {
		return key;
	}

	public Object getLength() {
		throw new NotImplementedException();
	}

	public String getName() {
		return key;
	}

	public Object apply() {
		throw new NotImplementedException();
	}

	public Object bind(Object o) {
		return new JsProxyBindExecutable(object,key);
	}

	public Object call(Object o,Object...arguments) throws JScriptException {
		int n=arguments.length;
		Value[] values=new Value[n];
		for(int i=0;i<n;i++) {
			values[i]=Value.asValue(arguments[i]); 
		}
		return call(o,values);
	}

	public Object call(Object o,Object argument) throws JScriptException {
		Value[] values=new Value[1];
		values[0]=Value.asValue(argument);
		return call(o,values);
	}
	
	public Object call(Object o,Value...values) throws JScriptException {
		logger.debug(this.getClass().getSimpleName() + " call " + key+" on "+(o==null?null:o.getClass()));
		Object c = null;
		// A receiver passed as a Value is unwrapped first, so both Values and plain Java objects
		// reach the dispatch check below.
		if(o instanceof Value) {
			c = JsTools.get(o);
		}else {
			c = o;
		}
		JsProxyExecutable exec=null;
		// If the receiver is a JsProxyObject with a member of this name, that member runs instead,
		// dispatching on the receiver's own method; in every other case the receiver is not used
		// and the method runs on this wrapper's object.
		if(c instanceof JsProxyObject) {
			JsProxyObject jp=(JsProxyObject)c;
			if(jp.hasMember(key)) {
				Value v=(Value)jp.getMember(key);
				// The member must be a Value whose content is a JsProxyExecutable, since both
				// casts are unchecked.
				exec=(JsProxyExecutable)JsTools.get(v);
			}else {
				exec=this;
			}
		}else {
			exec=this;
		}
		logger.debug("exec " + exec);
		// A null or empty argument array both run the method with no arguments, which is how
		// call(o) works.
		if(values!=null && values.length>0) {
			return exec.execute(values);
		}else {
			return exec.execute(new Value[0]);
		}
	}

	public Object call(Object o) throws JScriptException {
		return call(o,(Value[])null);
	}
	
}
