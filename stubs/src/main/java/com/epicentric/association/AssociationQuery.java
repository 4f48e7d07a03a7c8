// Stand-in for Vignette Portal's com.epicentric.association.AssociationQuery (not the product): the keys (object type -> UID) of an association.
package com.epicentric.association;

import java.util.Map;
import java.util.TreeMap;

public class AssociationQuery {
	private final Map<String, String> values = new TreeMap<String, String>();

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	public String getValue(String key) {
		return values.get(key);
	}

	/** The keys in a fixed order, e.g. "com.epicentric.site.Site=s1". */
	public String toString() {
		return values.toString();
	}
}
