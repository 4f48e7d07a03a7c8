// Stand-in host example (not a product host): WEM content management on WebLogic. WebLogic can't be had, so an embedded
// Tomcat 7 on localhost plays the WEM server: webapp "siterise" runs the WEM deployer (wem_deployer.war), which writes the
// uploaded WEM adapter war as wfmc.war into VgnContentSvcs.ear and has weblogic.Deployer redeploy it (here: as webapp /wfmc),
// then proxies the client's calls to it. WebLogic's runtime MBeans, java:comp/env/jmx/runtime, weblogic.* and the WEM API
// are stand-ins; the project content (projects, content items) is in memory.
package com.lannobex.portalspy.stubs.wem;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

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

import org.apache.catalina.deploy.ContextResource;
import org.apache.catalina.startup.Tomcat;

public class WebLogicWEMHost {

    /** the WebLogic server name the client logs in with (its wemserver field) */
    public static final String SERVER_NAME = "wem";

    private static final String RUNTIME_SERVICE = "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean";

    private final Tomcat tomcat;
    private final File ear;
    private final String userDir = System.getProperty("user.dir");
    private final ObjectName[] mbeans;

    public WebLogicWEMHost(int port, File baseDir, File deployerWar) throws Exception {
        tomcat = Hosts.tomcat(port, baseDir);
        tomcat.enableNaming();
        ear = new File(baseDir, "deployedApps/VgnContentSvcs.ear");
        ear.mkdirs();
        // the deployer finds the EAR three folders above the server's working directory (a WebLogic domain folder)
        File domain = new File(baseDir, "user_projects/domains/wem_domain");
        domain.mkdirs();
        System.setProperty("user.dir", domain.getAbsolutePath());

        File war = new File(baseDir, "webapps/siterise.war");
        Files.copy(deployerWar.toPath(), war.toPath(), StandardCopyOption.REPLACE_EXISTING);
        withRuntimeMBeanServer(tomcat.addWebapp(tomcat.getHost(), "/siterise", war.getAbsolutePath()));
        weblogic.Deployer.listener = new weblogic.Deployer.Listener() {
            public void deployerRun(String[] args) throws Exception {
                redeploy(args);
            }
        };
        tomcat.start();

        ObjectName serverRuntime = new ObjectName("com.bea:Name=" + SERVER_NAME + ",Type=ServerRuntime");
        mbeans = new ObjectName[] {
            register(RUNTIME_SERVICE, Collections.<String, Object>singletonMap("ServerRuntime", serverRuntime)),
            register(serverRuntime.toString(), Collections.<String, Object>singletonMap("Name", SERVER_NAME)),
            register("com.bea:Name=" + SERVER_NAME + ",Type=Server", attributes("ListenAddress", "localhost", "ListenPort", getPort()))
        };
        Hosts.addContent();
    }

    /** weblogic.Deployer -redeploy -name VgnContentSvcs: (re)starts /wfmc from the EAR's wfmc.war */
    private void redeploy(String[] args) throws Exception {
        if (!Arrays.asList(args).contains("-redeploy") || !"VgnContentSvcs".equals(args[Arrays.asList(args).indexOf("-name") + 1])) {
            return;
        }
        org.apache.catalina.Context wfmc = (org.apache.catalina.Context) tomcat.getHost().findChild("/wfmc");
        if (wfmc != null) {
            wfmc.reload();
        } else {
            wfmc = tomcat.addWebapp(tomcat.getHost(), "/wfmc", new File(ear, "wfmc.war").getAbsolutePath());
            withRuntimeMBeanServer(wfmc);
        }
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
        System.setProperty("user.dir", userDir);
    }

    private static Map<String, Object> attributes(Object... nameValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < nameValues.length; i += 2) {
            map.put((String) nameValues[i], nameValues[i + 1]);
        }
        return map;
    }

    private static ObjectName register(String name, final Map<String, Object> attributes) throws Exception {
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
        return on;
    }

    /** the JNDI factory of java:comp/env/jmx/runtime: the JVM's MBean server, where the host registers its WebLogic MBeans */
    public static class RuntimeMBeanServerFactory implements ObjectFactory {
        public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
            return ManagementFactory.getPlatformMBeanServer();
        }
    }

    /** -Dsiterise.port (8080), -Dsiterise.hostdir (a temporary folder), -Dsiterise.archives (the working directory: the project root) */
    public static void main(String[] args) throws Exception {
        WebLogicWEMHost host = new WebLogicWEMHost(Integer.getInteger("siterise.port", 8080), Hosts.baseDir("weblogic"),
                Hosts.archive("006_cma/target/wem_deployer.war"));
        System.out.println("WEM content management (WebLogic stand-in): http://localhost:" + host.getPort() + "/siterise/wfmc/siterise/"
                + ", WEM server " + SERVER_NAME);
        host.tomcat.getServer().await();
    }
}
