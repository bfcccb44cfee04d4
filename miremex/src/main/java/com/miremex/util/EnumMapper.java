package com.miremex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps values of one enum to another, from pairs { from, to }; an unmapped value gives null.
 */
public class EnumMapper<T> {
	private final Map<Object, Object> map = new HashMap<>();

	public EnumMapper(Object[][] pairs) {
		for (Object[] pair : pairs) {
			map.put(pair[0], pair[1]);
		}
	}

	@SuppressWarnings("unchecked")
	public T get(Object from) {
		return (T) map.get(from);
	}
}
