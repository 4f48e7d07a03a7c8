// Stand-in host example (not a product host): WEM content management on WebLogic. WebLogic can't be had, so an embedded
// Tomcat 7 on localhost plays the WEM server: its administration console (WebLogicConsole, a stand-in) installs the war the
// client uploads there as webapp "siterise", the WEM deployer (wem_deployer.war), which writes the
// uploaded WEM adapter war as wfmc.war into VgnContentSvcs.ear and has weblogic.Deployer redeploy it (here: as webapp /wfmc),
// then proxies the client's calls to it. WebLogic's runtime MBeans, java:comp/env/jmx/runtime, weblogic.* and the WEM API
// are stand-ins; the project content (projects, content items) is in memory.
package com.lannobex.portalspy.stubs.wem;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContext;

import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.deploy.ContextResource;
import org.apache.catalina.startup.Tomcat;

import weblogic.application.ApplicationContextInternal;
import weblogic.management.configuration.AppDeploymentMBean;
import weblogic.servlet.internal.WebAppModule;

public class WebLogicWEMHost {

    /** the WebLogic server name the client logs in with (its wemserver field) */
    public static final String SERVER_NAME = "wem";

    private static final String RUNTIME_SERVICE = "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean";

    private final Tomcat tomcat;
    private final File ear;
    private final String userDir = System.getProperty("user.dir");
    private final List<ObjectName> mbeans = new ArrayList<ObjectName>();
    private final Handler log;
    /** the domain's application deployments and the server's application runtimes (MBean attributes, by name) */
    private final Map<String, Object> domain = new HashMap<String, Object>();
    private final Map<String, Object> serverRuntime = new HashMap<String, Object>();

    /** a WebLogic server without Siterise's deployer; the console's user logs in with user and password */
    public WebLogicWEMHost(int port, File baseDir, String user, String password) throws Exception {
        tomcat = Hosts.tomcat(port, baseDir);
        log = Hosts.catalinaOut(baseDir);
        tomcat.enableNaming();
        // the webapps' servlet contexts are WebLogic's
        ((StandardHost) tomcat.getHost()).setContextClass(WebLogicContext.class.getName());
        ear = new File(baseDir, "deployedApps/VgnContentSvcs.ear");
        ear.mkdirs();
        // the deployer finds the EAR three folders above the server's working directory (a WebLogic domain folder)
        File domainDir = new File(baseDir, "user_projects/domains/wem_domain");
        domainDir.mkdirs();
        System.setProperty("user.dir", domainDir.getAbsolutePath());

        File upload = new File(domainDir, "servers/" + SERVER_NAME + "/upload");
        upload.mkdirs();
        Wrapper console = Tomcat.addServlet(tomcat.addContext("/console", null), "console", new WebLogicConsole(this, user, password, upload));
        console.addMapping("/*");
        console.setMultipartConfigElement(new MultipartConfigElement(upload.getAbsolutePath()));
        weblogic.Deployer.listener = new weblogic.Deployer.Listener() {
            public void deployerRun(String[] args) throws Exception {
                redeploy(args);
            }
        };
        tomcat.start();

        ObjectName runtime = new ObjectName("com.bea:Name=" + SERVER_NAME + ",Type=ServerRuntime");
        ObjectName config = new ObjectName("com.bea:Name=wem_domain,Type=Domain");
        domain.put("AppDeployments", new ObjectName[0]);
        serverRuntime.put("Name", SERVER_NAME);
        serverRuntime.put("ApplicationRuntimes", new ObjectName[0]);
        register(RUNTIME_SERVICE, attributes("ServerRuntime", runtime, "DomainConfiguration", config));
        register(runtime.toString(), serverRuntime);
        register(config.toString(), domain);
        register("com.bea:Name=" + SERVER_NAME + ",Type=Server", attributes("Name", SERVER_NAME, "Type", "Server", "ListenAddress", "localhost", "ListenPort", getPort()));
        Hosts.addContent();
    }

    /** the console starts an installed war: the application's webapp /name */
    void start(String name, File war) throws Exception {
        withRuntimeMBeanServer(tomcat.addWebapp(tomcat.getHost(), "/" + name, war.getAbsolutePath()));
        deployed(name, "/" + name);
    }

    /** the names of the deployed applications */
    List<String> applications() {
        List<String> names = new ArrayList<String>();
        for (ObjectName deployment : (ObjectName[]) domain.get("AppDeployments")) {
            names.add(deployment.getKeyProperty("Name"));
        }
        return names;
    }

    /**
     * weblogic.Deployer -redeploy -name VgnContentSvcs: (re)starts /wfmc from the EAR's wfmc.war. A partial redeploy (files
     * named after -redeploy, already written into the exploded webapp) leaves the webapp running.
     */
    private void redeploy(String[] args) throws Exception {
        List<String> argList = Arrays.asList(args);
        int redeploy = argList.indexOf("-redeploy");
        if (redeploy < 0 || !"VgnContentSvcs".equals(args[argList.indexOf("-name") + 1])
                || redeploy + 1 < args.length && !args[redeploy + 1].startsWith("-")) {
            return;
        }
        org.apache.catalina.Context wfmc = (org.apache.catalina.Context) tomcat.getHost().findChild("/wfmc");
        if (wfmc != null) {
            wfmc.reload();
        } else {
            wfmc = tomcat.addWebapp(tomcat.getHost(), "/wfmc", new File(ear, "wfmc.war").getAbsolutePath());
            // WebLogic's session cookie path is "/": the session comes back through the deployer's proxy
            wfmc.setSessionCookiePath("/");
            withRuntimeMBeanServer(wfmc);
            deployed("VgnContentSvcs", "/wfmc");
        }
    }

    /** the MBeans of a deployed application with one webapp, targeted at this server */
    private void deployed(String app, String contextRoot) throws Exception {
        ObjectName deployment = register("com.bea:Name=" + app + ",Type=AppDeployment", attributes("ApplicationIdentifier", app,
                "Targets", new ObjectName[] { new ObjectName("com.bea:Name=" + SERVER_NAME + ",Type=Server") }));
        ObjectName component = register("com.bea:Name=" + SERVER_NAME + "_" + contextRoot.substring(1) + ",ApplicationRuntime=" + app
                + ",Type=WebAppComponentRuntime", attributes("Type", "WebAppComponentRuntime", "ContextRoot", contextRoot));
        ObjectName application = register("com.bea:Name=" + app + ",ServerRuntime=" + SERVER_NAME + ",Type=ApplicationRuntime",
                attributes("Name", app, "ComponentRuntimes", new ObjectName[] { component }));
        domain.put("AppDeployments", append((ObjectName[]) domain.get("AppDeployments"), deployment));
        serverRuntime.put("ApplicationRuntimes", append((ObjectName[]) serverRuntime.get("ApplicationRuntimes"), application));
    }

    private static ObjectName[] append(ObjectName[] names, ObjectName name) {
        ObjectName[] more = Arrays.copyOf(names, names.length + 1);
        more[names.length] = name;
        return more;
    }

    /** WebLogic binds its runtime MBean server at java:comp/env/jmx/runtime */
    private static void withRuntimeMBeanServer(org.apache.catalina.Context context) {
        ContextResource mbs = new ContextResource();
        mbs.setName("jmx/runtime");
        mbs.setType(MBeanServer.class.getName());
        mbs.setProperty("factory", RuntimeMBeanServerFactory.class.getName());
        context.getNamingResources().addResource(mbs);
    }

    public int getPort() {
        return tomcat.getConnector().getLocalPort();
    }

    public void stop() throws Exception {
        weblogic.Deployer.listener = null;
        for (ObjectName name : mbeans) {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        }
        tomcat.stop();
        tomcat.destroy();
        Hosts.close(log);
        System.setProperty("user.dir", userDir);
    }

    private static Map<String, Object> attributes(Object... nameValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < nameValues.length; i += 2) {
            map.put((String) nameValues[i], nameValues[i + 1]);
        }
        return map;
    }

    private ObjectName register(String name, final Map<String, Object> attributes) throws Exception {
        ObjectName on = new ObjectName(name);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        if (mbs.isRegistered(on)) {
            mbs.unregisterMBean(on);
        }
        mbs.registerMBean(new DynamicMBean() {
            public Object getAttribute(String attribute) throws AttributeNotFoundException {
                if (!attributes.containsKey(attribute)) {
                    throw new AttributeNotFoundException(attribute);
                }
                return attributes.get(attribute);
            }

            public void setAttribute(Attribute attribute) {
                throw new UnsupportedOperationException("read only");
            }

            public AttributeList getAttributes(String[] names) {
                AttributeList list = new AttributeList();
                for (String n : names) {
                    list.add(new Attribute(n, attributes.get(n)));
                }
                return list;
            }

            public AttributeList setAttributes(AttributeList list) {
                return new AttributeList();
            }

            public Object invoke(String action, Object[] params, String[] signature) {
                throw new UnsupportedOperationException(action);
            }

            public MBeanInfo getMBeanInfo() {
                return new MBeanInfo(getClass().getName(), "WebLogic runtime MBean (stand-in)", null, null, null, null);
            }
        }, on);
        mbeans.add(on);
        return on;
    }

    /**
     * A webapp whose servlet context is WebLogic's WebAppServletContext: an application of its own (exploded, in place), or
     * a module of the exploded EAR its archive lies in (then the module's path is the folder Tomcat unpacked it to).
     */
    public static class WebLogicContext extends StandardContext {
        private String archive;
        private ServletContext tomcatContext;
        private WebLogicServletContext weblogicContext;
        private boolean started;

        public WebLogicContext() {
            // WebLogic's webapps reach each other's servlet contexts
            setCrossContext(true);
        }

        @Override
        public void setDocBase(String docBase) {
            if (archive == null) {
                archive = docBase;
            }
            super.setDocBase(docBase);
        }

        @Override
        public ServletContext getServletContext() {
            ServletContext sc = super.getServletContext();
            if (weblogicContext == null || sc != tomcatContext || !started && getState().isAvailable()) {
                tomcatContext = sc;
                started = getState().isAvailable();
                final File ear = archive != null ? new File(archive).getParentFile() : null;
                final boolean inEar = ear != null && ear.getName().endsWith(".ear");
                final String exploded = sc.getRealPath("/");
                final String name = getPath().substring(1);
                final AppDeploymentMBean deployment = new AppDeploymentMBean() {
                    public String getSourcePath() {
                        return inEar ? ear.getAbsolutePath() : exploded;
                    }
                };
                weblogicContext = new WebLogicServletContext(sc, inEar ? ear.getName().replaceFirst("\\.ear$", "") : name,
                        new ApplicationContextInternal() {
                            public AppDeploymentMBean getAppDeploymentMBean() {
                                return deployment;
                            }

                            public boolean isEar() {
                                return inEar;
                            }
                        }, new WebAppModule(name, exploded));
            }
            return weblogicContext;
        }
    }

    /** the JNDI factory of java:comp/env/jmx/runtime: the JVM's MBean server, where the host registers its WebLogic MBeans */
    public static class RuntimeMBeanServerFactory implements ObjectFactory {
        public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
            return ManagementFactory.getPlatformMBeanServer();
        }
    }

    /** -Dsiterise.port (8080), -Dsiterise.user / -Dsiterise.password (siterise / siterise: the console user), -Dsiterise.hostdir (a temporary folder) */
    public static void main(String[] args) throws Exception {
        String user = System.getProperty("siterise.user", "siterise");
        WebLogicWEMHost host = new WebLogicWEMHost(Integer.getInteger("siterise.port", 8080), Hosts.baseDir("weblogic"), user,
                System.getProperty("siterise.password", "siterise"));
        System.out.println("WEM content management (WebLogic stand-in): console http://localhost:" + host.getPort() + "/console (user " + user
                + "), WEM server " + SERVER_NAME);
        host.tomcat.getServer().await();
    }
}
