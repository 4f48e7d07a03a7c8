package com.lannobex.portalspy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The client's user folder for the tests of one VM: a new temporary folder as user.home, with the
 * embedded database there. DirUtils keeps its folders in static fields, so it is chosen once a VM.
 */
public class TestHome {

	public static void use() throws IOException {
		if (System.getProperty("siterise.test.home") == null) {
			File home = Files.createTempDirectory("siterise-home").toFile();
			System.setProperty("siterise.test.home", home.getPath());
			System.setProperty("user.home", home.getPath());
			System.setProperty("usetempdb", "true");
		}
	}
}
