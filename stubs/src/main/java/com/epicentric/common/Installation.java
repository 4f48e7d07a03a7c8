// Stand-in for Vignette Portal's com.epicentric.common.Installation (not the product): facts about the portal installation.
package com.epicentric.common;

import java.io.File;

public class Installation {
	private static final String INSTALL_DIR = System.getProperty("com.vignette.portal.installdir.path",
			new File(System.getProperty("java.io.tmpdir"), "vignette-portal").getPath());
	public static final String properties_dir = new File(INSTALL_DIR, "config").getPath();

	public static String getVersionOnly() {
		return "8.0.1";
	}

	public static String getVersion() {
		return "Vignette Portal " + getVersionOnly();
	}

	public static int getBuildNumber() {
		return 22;
	}

	public static String getProductIdentifier() {
		return "VAP";
	}

	/** The installation's own serial number (made from its folder), unless set. */
	public static String getSerialNumber() {
		int folder = INSTALL_DIR.hashCode();
		return System.getProperty("com.vignette.portal.serialnumber",
				String.format("VAP-%04X-%04X-0001", folder >>> 16, folder & 0xFFFF));
	}

	public static File getInstallDir() {
		return new File(INSTALL_DIR);
	}
}
