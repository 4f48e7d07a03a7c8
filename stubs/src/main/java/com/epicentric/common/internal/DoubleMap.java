// Stand-in for Vignette Portal's com.epicentric.common.internal.DoubleMap (not the product): a map keyed by two strings.
package com.epicentric.common.internal;

import java.util.HashMap;
import java.util.Map;

public class DoubleMap {
	private final Map<String, Map<String, Object>> maps = new HashMap<String, Map<String, Object>>();

	public synchronized Object get(String key1, String key2) {
		Map<String, Object> inner = maps.get(key1);
		return (inner != null) ? inner.get(key2) : null;
	}

	public synchronized void put(String key1, String key2, Object value) {
		Map<String, Object> inner = maps.get(key1);
		if (inner == null) {
			inner = new HashMap<String, Object>();
			maps.put(key1, inner);
		}
		inner.put(key2, value);
	}

	public synchronized void clear() {
		maps.clear();
	}
}
