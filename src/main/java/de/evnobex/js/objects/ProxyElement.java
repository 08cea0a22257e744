package de.evnobex.js.objects;

import de.evnobex.js.JScriptException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents all data from a Java class on a JavaScript object.
 */
class ProxyElement {
	
	private static final String GET = "get";
	private static final String SET = "set";
	private static final String CONSTRUCTOR = "constructor";
	
	/**
	 * Possible types
	 */
	public static enum ProxyElementType {
		FIELD,
		METHOD,
		GETTER,
		SETTER,
		KEY,
		CONSTRUCTOR;
	}
	
	// type,name
	private final Map<ProxyElementType,String> types = new HashMap<ProxyElementType,String>();
	
	public ProxyElement() {
	}
	
	/**
	 * Add this element as type.
	 * 
	 * @param type
	 * @param name
	 */
	public void addType(ProxyElementType type, String name) {
		types.put(type, name);
	}
	
	/**
	 * Exists this type?
	 * 
	 * @param type
	 * @return
	 */
	public boolean contains(ProxyElementType type) {
		// Checks only whether the type was registered, not whether its name is non-null.
		return types.containsKey(type);
	}
	
	/**
	 * Get stored name.
	 * 
	 * @param type
	 * @return
	 */
	public String getName(ProxyElementType type) {
		return types.get(type);
	}
	
	/**
	 * Get stored names.
	 * 
	 * @return
	 */
	public Collection<String> getNames() {
		return types.values();
	}
	
	/**
	 * Get stored mapping
	 * 
	 * @return
	 */
	public Map<ProxyElementType,String> getType() {
		return types;
	}

	/**
	 * Check if this method is a getter method.
	 * 
	 * @param method
	 * @return
	 * @throws JScriptException
	 */
	public static boolean isGetter(Method method) throws JScriptException {
		final String name = method.getName();
		
		// must not have parameters
		if(method.getParameterCount()>0) return false;
		
		if(name==null) throw new JScriptException("Name may not be null!");
		
		// check prefix
		if(name.startsWith(GET) && name.length()>GET.length()) return true;
		
		// not possible getter
		return false;
	}

	/**
	 * Check if this method is a setter method.
	 * 
	 * @param method
	 * @return
	 * @throws JScriptException
	 */
	public static boolean isSetter(Method method) throws JScriptException {
		final String name = method.getName();
		
		// must have parameters
		if(method.getParameterCount()==0) return false;
		
		if(name==null) throw new JScriptException("Name may not be null!");
		
		// check prefix
		if(name.startsWith(SET) && name.length()>SET.length()) return true;
		
		// not possible setter
		return false;
	}
	
	/**
	 * Check if this method is a constructor method.
	 * 
	 * @param method
	 * @return
	 * @throws JScriptException
	 */
	public static boolean isConstructor(Method method) throws JScriptException {
		final String name = method.getName();
		
		if(name==null) throw new JScriptException("Name may not be null!");
		
		// check prefix
		if(name.startsWith(CONSTRUCTOR) && name.length()>CONSTRUCTOR.length()) return true;
		
		// not possible constructor
		return false;
	}
	
	/**
	 * Get the key as string for getter and setter
	 * and return the name if it is no getter or setter.
	 * 
	 * @param name
	 * @return
	 * @throws JScriptException
	 */
	public static String getKey(String name) throws JScriptException {
		if(name==null) throw new JScriptException("Name may not be null!");
		String c = null;
		// convert
		if(name.startsWith(GET) && name.length()>GET.length()) {
			c = name.substring(GET.length());
		} else
		if(name.startsWith(SET) && name.length()>SET.length()) {
			c = name.substring(SET.length());
		}
		else 
		// possible constructor
		if(name.startsWith(CONSTRUCTOR) && name.length()>CONSTRUCTOR.length()) {
			return name.substring(CONSTRUCTOR.length());
		}
		else {
			// not possible
			return name;
		}
		// convert first to lowercase
		final StringBuffer sb = new StringBuffer();
		sb.append(Character.toLowerCase(c.charAt(0)));
		for(int i=1 ; i<c.length(); i++) {
			sb.append(c.charAt(i));
		}
		return sb.toString();
	}
	
	/**
	 * Add/create this method to the internal mapping.
	 * 
	 * @param m
	 * @param method
	 * @param external external methods
	 * @throws JScriptException
	 */
	public static void add(Map<String,ProxyElement> m, Method method, boolean external) throws JScriptException {
		final String n = method.getName();
		final String k = getKey(n);
		// A getter and a setter for the same key share one element, so one entry holds both names.
		ProxyElement pe = m.get(k);
		if(pe == null) {
			pe = new ProxyElement();
		}
		if(isGetter(method)) {
			pe.addType(ProxyElementType.GETTER, n);
			pe.addType(ProxyElementType.KEY, k);
			m.put(k, pe);
		} else 
		if(isSetter(method)) {
			pe.addType(ProxyElementType.SETTER, n);
			pe.addType(ProxyElementType.KEY, k);
			m.put(k, pe);
		} else 
		if(isConstructor(method)) {
			pe.addType(ProxyElementType.CONSTRUCTOR, n);
			pe.addType(ProxyElementType.KEY, k);
			m.put(k, pe);
		} else {
			// A plain method is recorded on an element that is only stored when it was already in
			// the map.
			pe.addType(ProxyElementType.METHOD, n);
		}
		
		// Every method is also registered under its full Java name as a METHOD, kept together
		// with any earlier entry with that name.
		pe = m.get(n);
		if(pe == null) {
			pe = new ProxyElement();
		}
		pe.addType(ProxyElementType.METHOD, n);
		
		m.put(n,pe);
	}
	
	/**
	 * Add/create this field to the internal mapping.
	 * 
	 * @param m
	 * @param field
	 * @throws JScriptException
	 */
	public static void add(Map<String,ProxyElement> m, Field field) throws JScriptException {
		final String n = field.getName();
		
		// A field merges into any element already under that name, so a getter key and a field of
		// the same name end up in one element.
		ProxyElement pe = m.get(n);
		if(pe == null) {
			pe = new ProxyElement();
		}
		
		pe.addType(ProxyElementType.FIELD, n);
		m.put(n, pe);
	}

	@Override
	public String toString() {
		return types.toString();
	}
}
