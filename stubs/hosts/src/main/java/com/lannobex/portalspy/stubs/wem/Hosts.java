// Stand-in host examples (not product hosts): what the embedded Tomcat 7 hosts of the WEM adapters share.
package com.lannobex.portalspy.stubs.wem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;

public final class Hosts {

    private Hosts() {
    }

    /** a Tomcat on localhost:port (0: any free port) with its folders (conf, webapps, work) under baseDir */
    public static Tomcat tomcat(int port, File baseDir) {
        new File(baseDir, "webapps").mkdirs();
        // the Tomcat deployer finds the webapps under catalina.home
        System.setProperty("catalina.home", baseDir.getAbsolutePath());
        System.setProperty("catalina.base", baseDir.getAbsolutePath());
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(baseDir.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "localhost");
        // no JSP servlet: the webapps' own web.xml only
        tomcat.setAddDefaultWebXmlToWebapp(false);
        // relative to catalina.home, as the Tomcat deployer takes it
        tomcat.getHost().setAppBase("webapps");
        return tomcat;
    }

    /** an archive built by the adapter modules, e.g. "007_tomcat/target/tomcat_deployer.war", under -Dsiterise.archives (default: the working directory) */
    public static File archive(String path) throws FileNotFoundException {
        File f = new File(System.getProperty("siterise.archives", "."), path);
        if (!f.isFile()) {
            throw new FileNotFoundException(f + " (build the adapters first: mvn package)");
        }
        return f;
    }

    /** -Dsiterise.hostdir, else a new temporary folder */
    public static File baseDir(String name) throws IOException {
        String dir = System.getProperty("siterise.hostdir");
        return dir != null ? new File(dir) : Files.createTempDirectory("siterise-" + name).toFile();
    }
}
