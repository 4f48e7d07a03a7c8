package com.lannobex.portalspy.stubs.wem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The client's home folder (~/.siterise: adapters, library) in a temporary folder, and its library database in memory, once per JVM. */
final class ClientHome {

    private ClientHome() {
    }

    static void set() throws IOException {
        if (System.getProperty("siterise.test.home") == null) {
            File home = Files.createTempDirectory("siterise-home").toFile();
            System.setProperty("siterise.test.home", home.getPath());
            System.setProperty("user.home", home.getPath());
            System.setProperty("usetempdb", "true");
        }
    }
}
