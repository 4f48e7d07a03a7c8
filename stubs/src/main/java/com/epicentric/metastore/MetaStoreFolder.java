// Stand-in for Vignette Portal's com.epicentric.metastore.MetaStoreFolder (not the product): a folder of stored documents.
package com.epicentric.metastore;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaStoreFolder {
	private final Map<String, MetaStoreDocument> documents = new LinkedHashMap<String, MetaStoreDocument>();

	public MetaStoreDocument getDocument(String name) {
		return getDocument(name, false);
	}

	/** The named document; created when missing and create is true, else null. */
	public synchronized MetaStoreDocument getDocument(String name, boolean create) {
		MetaStoreDocument doc = documents.get(name);
		if (doc == null && create) {
			doc = new MetaStoreDocument(name);
			documents.put(name, doc);
		}
		return doc;
	}
}
