// Stand-in host examples (not product hosts): what the embedded Tomcat 7 hosts of the WEM adapters share.
package com.lannobex.portalspy.stubs.wem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.catalina.startup.Tomcat;

import com.vignette.as.client.javabean.ManagedObject;
import com.vignette.as.client.javabean.Project;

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

    /** the server's console log, logs/catalina.out under baseDir (where the adapters read the log pages): remove it when the host stops */
    static Handler catalinaOut(File baseDir) throws IOException {
        new File(baseDir, "logs").mkdirs();
        Handler out = new FileHandler(new File(baseDir, "logs/catalina.out").getAbsolutePath(), true);
        out.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(out);
        return out;
    }

    static void close(Handler log) {
        Logger.getLogger("").removeHandler(log);
        log.close();
    }

    /** the projects and content items of a small site (the WEM content both hosts serve) */
    static void addContent() {
        Project demo = new Project("prj-demo", "Demo", null);
        Project articles = new Project("prj-articles", "Articles", demo);
        ManagedObject site = new ManagedObject("site-demo", "Site", "Demo Site");
        ManagedObject home = new ManagedObject("chn-home", "Channel", "Home");
        ManagedObject welcome = new ManagedObject("ci-welcome", "Content Instance", "Welcome");
        site.refer(home);
        home.refer(welcome);
        demo.add(site);
        articles.add(welcome);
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
