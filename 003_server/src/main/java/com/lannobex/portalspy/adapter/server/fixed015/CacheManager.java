package com.lannobex.portalspy.adapter.server.fixed015;

import java.util.Hashtable;
import java.util.Map;

/**
 * A caching layer that holds keyed maps of objects between page requests so
 * that data does not need to be retrieved every time it is needed.
 */
public class CacheManager {
	private static final CacheManager INSTANCE = new CacheManager();
	private Map caches = new Hashtable();

	private CacheManager() {
	}

	/**
	 * Creates and registers an empty cache on first lookup, so it never returns null. Hashtable
	 * rejects a null key.
	 */
	public Map getCache(Object key) {
		Map cache = (Map) (caches.get(key));
		if (cache == null) {
			cache = new Hashtable();
			caches.put(key, cache);
		}

		return cache;
	}

	public void setCache(Object key, Map cache) {
		// Stores a copy, so later changes to the given map are not seen. Null keys or values make
		// the copy throw.
		caches.put(key, new Hashtable(cache));
	}

	public static CacheManager getInstance() {
		return INSTANCE;
	}
}
