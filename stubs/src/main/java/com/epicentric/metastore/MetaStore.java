// Stand-in for Vignette Portal's com.epicentric.metastore.MetaStore (not the product): folders of stored documents, in memory.
package com.epicentric.metastore;

import java.util.HashMap;
import java.util.Map;

public class MetaStore {
	private static final MetaStore DEFAULT = new MetaStore();
	private final Map<String, MetaStoreFolder> folders = new HashMap<String, MetaStoreFolder>();

	public static MetaStore getDefaultMetaStore() {
		return DEFAULT;
	}

	/** The folder at path (trailing slash ignored); created when missing and create is true, else null. */
	public synchronized MetaStoreFolder getFolder(String path, boolean create) {
		String key = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		MetaStoreFolder folder = folders.get(key);
		if (folder == null && create) {
			folder = new MetaStoreFolder();
			folders.put(key, folder);
		}
		return folder;
	}

	public MetaStoreFolder getSystemFolder() {
		return getFolder("/system", true);
	}
}
