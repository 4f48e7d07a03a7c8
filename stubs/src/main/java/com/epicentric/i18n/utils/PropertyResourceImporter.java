// Stand-in for Vignette Portal's com.epicentric.i18n.utils.PropertyResourceImporter (not the product): loads an i18n .properties bundle into the portal's resources, in memory.
package com.epicentric.i18n.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertyResourceImporter {
	private static final Map<String, Properties> BUNDLES = new HashMap<String, Properties>();
	private final File file;

	public PropertyResourceImporter(File file) {
		this.file = file;
	}

	/** Imports the bundle under its file name (without .properties). */
	public void importResource() throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		synchronized (BUNDLES) {
			BUNDLES.put(file.getName().replaceFirst("\\.properties$", ""), props);
		}
	}

	public static Properties getBundle(String name) {
		synchronized (BUNDLES) {
			return BUNDLES.get(name);
		}
	}
}
