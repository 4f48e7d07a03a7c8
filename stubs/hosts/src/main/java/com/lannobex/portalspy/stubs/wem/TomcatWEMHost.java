// Stand-in host example (not a product host): WEM delivery on Tomcat 7. An embedded Tomcat on localhost runs the Siterise
// Tomcat deployer (webapp "siterise" from tomcat_deployer.war, privileged) and a stand-in CDA webapp ("/sites", its folder
// outside the webapps folder, its web.xml with Windows line ends) into which the deployer installs the uploaded adapter jar;
// the Tomcat manager user is the one the client logs in with, and the manager page (/manager/html) tells the client the
// Tomcat version.
package com.lannobex.portalspy.stubs.wem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;

import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.HostConfig;
import org.apache.catalina.startup.Tomcat;

public class TomcatWEMHost {

    /** the role the deployer webapp admits (its web.xml) */
    static final String MANAGER_ROLE = "manager-gui";

    /** the stand-in CDA's web.xml: a servlet for its files (the deployer adds its own after the last one) */
    private static final String CDA_WEB_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">\n"
            + "<display-name>WEM delivery (stand-in CDA)</display-name>\n"
            + "<servlet>\n"
            + "<servlet-name>default</servlet-name>\n"
            + "<servlet-class>org.apache.catalina.servlets.DefaultServlet</servlet-class>\n"
            + "</servlet>\n"
            + "<servlet-mapping>\n"
            + "<servlet-name>default</servlet-name>\n"
            + "<url-pattern>/</url-pattern>\n"
            + "</servlet-mapping>\n"
            + "</web-app>\n";

    /** Tomcat's HTML manager, for the manager user */
    private static final String MANAGER_WEB_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">\n"
            + "<servlet>\n"
            + "<servlet-name>HTMLManager</servlet-name>\n"
            + "<servlet-class>org.apache.catalina.manager.HTMLManagerServlet</servlet-class>\n"
            + "<multipart-config/>\n"
            + "</servlet>\n"
            + "<servlet-mapping>\n"
            + "<servlet-name>HTMLManager</servlet-name>\n"
            + "<url-pattern>/html/*</url-pattern>\n"
            + "</servlet-mapping>\n"
            + "<security-constraint>\n"
            + "<web-resource-collection><web-resource-name>HTML Manager</web-resource-name><url-pattern>/html/*</url-pattern></web-resource-collection>\n"
            + "<auth-constraint><role-name>" + MANAGER_ROLE + "</role-name></auth-constraint>\n"
            + "</security-constraint>\n"
            + "<login-config><auth-method>BASIC</auth-method><realm-name>Tomcat Manager Application</realm-name></login-config>\n"
            + "<security-role><role-name>" + MANAGER_ROLE + "</role-name></security-role>\n"
            + "</web-app>\n";

    private final Tomcat tomcat;
    private final File cda;
    private final Handler log;

    public TomcatWEMHost(int port, File baseDir, File deployerWar, String user, String password) throws Exception {
        tomcat = Hosts.tomcat(port, baseDir);
        log = Hosts.catalinaOut(baseDir);
        // Tomcat's user file (the users here are added below, in memory)
        new File(baseDir, "conf").mkdirs();
        Files.write(new File(baseDir, "conf/tomcat-users.xml").toPath(), ("<tomcat-users>\n<role rolename=\"" + MANAGER_ROLE + "\"/>\n<user username=\""
                + user + "\" roles=\"" + MANAGER_ROLE + "\"/>\n</tomcat-users>\n").getBytes(StandardCharsets.UTF_8));
        File appBase = new File(baseDir, "webapps");
        cda = new File(baseDir, "sites");
        new File(cda, "WEB-INF/lib").mkdirs();
        Files.write(new File(cda, "WEB-INF/web.xml").toPath(), CDA_WEB_XML.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(cda, "index.html").toPath(), "<html><body>WEM delivery</body></html>\n".getBytes(StandardCharsets.UTF_8));
        File manager = new File(appBase, "manager");
        new File(manager, "WEB-INF").mkdirs();
        new File(manager, "META-INF").mkdirs();
        Files.write(new File(manager, "WEB-INF/web.xml").toPath(), MANAGER_WEB_XML.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(manager, "META-INF/context.xml").toPath(), "<Context privileged=\"true\"/>\n".getBytes(StandardCharsets.UTF_8));
        File war = new File(appBase, "siterise.war");
        Files.copy(deployerWar.toPath(), war.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // deploys what the manager page uploads (the webapps here are added below)
        ((StandardHost) tomcat.getHost()).setDeployOnStartup(false);
        tomcat.getHost().addLifecycleListener(new HostConfig());
        tomcat.addUser(user, password);
        tomcat.addRole(user, MANAGER_ROLE);
        // privileged and crossContext come from the war's META-INF/context.xml
        tomcat.addWebapp(tomcat.getHost(), "/siterise", war.getAbsolutePath());
        tomcat.addWebapp(tomcat.getHost(), "/sites", cda.getAbsolutePath());
        tomcat.addWebapp(tomcat.getHost(), "/manager", manager.getAbsolutePath());
        tomcat.start();
        Hosts.addContent();
    }

    public int getPort() {
        return tomcat.getConnector().getLocalPort();
    }

    /** the CDA webapp's folder */
    public File getCDA() {
        return cda;
    }

    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        Hosts.close(log);
    }

    /**
     * -Dsiterise.port (8080), -Dsiterise.user / -Dsiterise.password (siterise / siterise: the manager user),
     * -Dsiterise.hostdir (a temporary folder), -Dsiterise.archives (the working directory: the project root)
     */
    public static void main(String[] args) throws Exception {
        String user = System.getProperty("siterise.user", "siterise");
        TomcatWEMHost host = new TomcatWEMHost(Integer.getInteger("siterise.port", 8080), Hosts.baseDir("tomcat"),
                Hosts.archive("007_tomcat/target/tomcat_deployer.war"), user, System.getProperty("siterise.password", "siterise"));
        System.out.println("WEM delivery on Tomcat: manager http://localhost:" + host.getPort() + "/manager/html (user " + user
                + "), deployer /siterise/, CDA " + host.getCDA());
        host.tomcat.getServer().await();
    }
}
