// Stand-in for Vignette Portal's com.epicentric.common.Props (not the product): the portal properties (properties.txt), in memory.
package com.epicentric.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Props {
	private static final Properties PROPS = new Properties();

	static {
		PROPS.setProperty("com.vignette.portal.installdir.path", Installation.getInstallDir().getPath());
	}

	public static String getProperty(String key) {
		return PROPS.getProperty(key);
	}

	/** The portal's properties; the stand-in host may put values here. */
	public static Properties getProperties() {
		return PROPS;
	}

	public static Properties getPropertiesFromFile(File file) throws IOException {
		Properties props = new Properties();
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		}
		return props;
	}
}
