package de.evnobex.js.objects;

import java.util.LinkedHashMap;

/**
 * Store of the members a script added to a JsProxyObject, kept in insertion order.
 */
public class FastMap {

	/**
	 * Insertion order lets members a script adds list last, in the order they were added.
	 */
	private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public Object get(String key) {
		return map.get(key);
	}

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public Object remove(String key) {
		return map.remove(key);
	}

	/**
	 * Returns a new array, so changing it leaves the map alone; an empty map gives an empty array.
	 */
	public String[] keySet() {
		return map.keySet().toArray(new String[0]);
	}
}
