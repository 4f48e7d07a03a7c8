/*
 * Bridges this servlet container to a WEM server. Multipart POSTs carry credentials and a war
 * file: the war is written into the expanded ear directory, then redeployed through the WebLogic
 * deployer. Other POSTs, and GETs, are forwarded by a WebLogic HttpProxyServlet once one exists.
 * initWEMServer builds that proxy by reading the named server's listen address and port from the
 * runtime MBean server and passing the resulting base URL through the inner ServletConfig. The
 * server name, credentials, base URL and proxy are instance fields shared by all requests, so a
 * login in one request changes where later requests go.
 */
package com.lannobex.portalspy.adapter.server.wem.deployer.cma;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import weblogic.servlet.proxy.HttpProxyServlet;

public class Deployer extends HttpServlet {
  private static final String ADAPTER_HEADER = "AdapterAction";

  /**
   * Container temp directory, used as the disk repository for uploaded form items.
   */
  private File tempDir;
  /**
   * Stays null unless init finds the expanded ear; in that case new File(earHome, "wfmc.war")
   * resolves against the working directory.
   */
  private File earHome;
  private MBeanServer mbs; // used to locate WEM server host/port
  private String wemServerName; // e.g. localhost
  private String wemUserName;
  private String wemPassword;
  private String wemBaseURL; // e.g. http://host:port

  /**
   * Null until initWEMServer completes; doGet and doPost choose their branch on it.
   */
  private HttpProxyServlet proxyServlet;

  /**
   * Reads wemBaseURL only when constructed, so it must be built after initWEMServer sets the URL;
   * with a null URL it has no init parameters at all.
   */
  class ProxyServletConfig implements ServletConfig {
    private Properties params = new Properties();

    ProxyServletConfig() {
      if (wemBaseURL != null) {
        params.put("redirectURL", wemBaseURL);
        // Request paths starting with /siterise are trimmed before being forwarded to the base
        // URL.
        params.put("PathTrim", "/siterise");

        // append debugging directives
        params.put("Debug", "true");
        params.put("DebugConfigInfo", "true");
        params.put("verbose", "true");
      }
    }

    public String getServletName() {
      return "Siterise Adapter";
    }

    public ServletContext getServletContext() {
      return Deployer.this.getServletContext();
    }

    public String getInitParameter(String s) {
      return params.getProperty(s);
    }

    public Enumeration getInitParameterNames() {
      return params.keys();
    }
  }

  public void init() throws ServletException {
    tempDir = (File) getServletContext().getAttribute("javax.servlet.context.tempdir");
    String userDirHomeLoc = System.getProperty("user.dir");
    if (userDirHomeLoc != null) {
      File userDirHome = new File(userDirHomeLoc);
      // Walks three levels above the working directory: for /a/b/c/d, two getParentFile calls give
      // /a/b and getParent gives "/a", so the ear is /a/deployedApps/VgnContentSvcs.ear.
      File ear = new File(userDirHome.getParentFile().getParentFile().getParent() + File.separator
          + "deployedApps" + File.separator + "VgnContentSvcs.ear");
      // Only an exploded (directory) ear is accepted, because the war is later written inside it.
      if (ear.exists() && ear.isDirectory()) {
        this.earHome = ear;
      }
    }
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
      IOException {
    if (proxyServlet != null) {
      proxyServlet.service(req, resp);
    }
    else {
      // lists the system properties
      resp.setContentType("text/plain");
      PrintStream out = new PrintStream(resp.getOutputStream());
      // The TreeMap sorts the properties by key, so the listing is alphabetical and numbered from
      // 1.
      Map<String, String> props = new TreeMap(System.getProperties());
      int num = 0;
      for (Map.Entry<String, String> entry : props.entrySet()) {
        out.println((++num) + ": " + entry.getKey() + " = " + entry.getValue());
      }
    }
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
      IOException {
    // Only the header's presence is checked; without a proxy such a request falls through to the
    // other branches.
    if (req.getHeader(ADAPTER_HEADER) != null && proxyServlet != null) {
      // adapter traffic, marked by the adapter header
      proxyServlet.service(req, resp);
    }
    else if (ServletFileUpload.isMultipartContent(req)) {
      // adapter upload and deployment
      DiskFileItemFactory factory = new DiskFileItemFactory();
      factory.setRepository(tempDir);
      ServletFileUpload upload = new ServletFileUpload(factory);
      try {
        // Fields can arrive in any order, since login and deployment run only after the loop; each
        // upload overwrites the same wfmc.war.
        for (FileItem fi : (List<FileItem>) upload.parseRequest(req)) {
          String fieldName = fi.getFieldName();
          if ("wemserver".equals(fieldName)) {
            wemServerName = fi.getString();
          }
          else if ("wemusername".equals(fieldName)) {
            wemUserName = fi.getString();
          }
          else if ("wempassword".equals(fieldName)) {
            wemPassword = fi.getString();
          }
          else if ("wemadapter".equals(fieldName)) {
            fi.write(new File(earHome, "wfmc.war"));
          }
        }
        // Any failure in login or deployment is only logged, and no response body is written.
        initWEMServer(req.getScheme());
        // The local host name and port of this request become the admin URL, so deployment goes
        // through the server that received the upload.
        deployAdapter(req.getLocalName(), req.getLocalPort());
      }
      catch (Exception e) {
        getServletContext().log("Siterise war deployment failed", e);
      }
    }
    else if (req.getParameter("wemserver") != null) {
      // requests carrying WEM server login parameters
      wemUserName = req.getParameter("wemusername");
      wemPassword = req.getParameter("wempassword");
      String wemserver = req.getParameter("wemserver");
      // Re-login happens only when there is no proxy yet or the server name changed; new
      // credentials for the same server just replace the fields.
      if (proxyServlet == null || !wemserver.equals(wemServerName)) {
        // login with new parameters
        wemServerName = wemserver;
        String protocol = req.getScheme();
        try {
          initWEMServer(protocol);
        }
        catch (Exception e) {
          getServletContext().log("web service login failed", e);
        }
      }
      proxyServlet.service(req, resp);
    }
    else {
      getServletContext().log("Unrecognized HTTP POST!");
    }
  }

  /**
   * Resolve the WEM server's listen address and set up the proxy servlet.
   * 
   * @param protocol http or https generally
   * @throws Exception
   */
  private void initWEMServer(String protocol) throws Exception {
    // The MBean server is cached, so only the credentials in effect at the first successful lookup
    // are used for it.
    if (mbs == null) {
      Hashtable h = new Hashtable();
      h.put(javax.naming.Context.SECURITY_PRINCIPAL, wemUserName);
      h.put(javax.naming.Context.SECURITY_CREDENTIALS, wemPassword);
      InitialContext ctx = new InitialContext(h);
      mbs = (MBeanServer) ctx.lookup("java:comp/env/jmx/runtime");
    }
    // For a server named wfmc this is com.bea:Name=wfmc,Type=Server.
    ObjectName servermbean = new ObjectName("com.bea:Name=" + wemServerName + ",Type=Server");
    String address = mbs.getAttribute(servermbean, "ListenAddress").toString();
    String port = mbs.getAttribute(servermbean, "ListenPort").toString();
    wemBaseURL = protocol + "://" + address + ":" + port;
    // Each call replaces the previous proxy with a freshly initialised one.
    proxyServlet = new HttpProxyServlet();
    proxyServlet.init(new ProxyServletConfig());
  }

  private void deployAdapter(String adminHost, int adminPort) throws Exception {
    ServletContext sc = getServletContext();
    // the header-host requires the port # for deployment
    String headerHost = adminHost + ":" + adminPort;
    sc.log("deploying adapter w/header host: " + headerHost);

    // Redeploys the VgnContentSvcs application, targeting module wfmc on the WEM server; -noexit
    // keeps the deployer from ending the JVM.
    String[] args = new String[] {
        "-adminurl",
        "t3://" + headerHost,
        "-username",
        wemUserName,
        "-password",
        wemPassword,
        "-name",
        "VgnContentSvcs",
        "-redeploy",
        "-targets",
        "wfmc@" + wemServerName,
        "-noexit"
    };
    try {
      // If the lock cannot be broken, the failure is logged and deployment still goes ahead.
      breakLock(adminHost, adminPort);
    }
    catch (Exception e) {
      sc.log("Attempt to preemptively break rtsvc lock failed.", e);
    }
    // Problems surface as thrown exceptions, which reach doPost's catch block.
    weblogic.Deployer.mainWithExceptions(args);
  }

  /**
   * Cancel the current configuration edit lock, whoever holds it.
   * 
   * @throws Exception
   */
  private void breakLock(String adminHost, int adminPort) throws Exception {
    ServletContext sc = getServletContext();
    JMXServiceURL serviceURL = new JMXServiceURL("t3", adminHost, adminPort,
        "/jndi/weblogic.management.mbeanservers.edit");
    Hashtable h = new Hashtable();
    h.put(javax.naming.Context.SECURITY_PRINCIPAL, wemUserName);
    h.put(javax.naming.Context.SECURITY_CREDENTIALS, wemPassword);
    // Points the JMX connector factory at WebLogic's t3 protocol provider.
    h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
    JMXConnector connector = JMXConnectorFactory.connect(serviceURL, h);
    MBeanServerConnection connection = connector.getMBeanServerConnection();
    ObjectName service = new ObjectName(
        "com.bea:Name=EditService,Type=weblogic.management.mbeanservers.edit.EditServiceMBean");
    ObjectName cfgMgr = (ObjectName) connection.getAttribute(service, "ConfigurationManager");
    // The current editor and exclusivity are read here only so they can be logged before the
    // cancel.
    String userWithLock = (String) connection.getAttribute(cfgMgr, "CurrentEditor");
    Boolean exclusive = (Boolean) connection.getAttribute(cfgMgr, "CurrentEditorExclusive");
    sc.log("user with lock (before): " + userWithLock);
    sc.log("exclusive (before): " + exclusive);
    // cancelEdit takes no arguments and ends the pending edit session whoever owns it;
    // CurrentEditor is then read again to log the result.
    connection.invoke(cfgMgr, "cancelEdit", null, null);
    userWithLock = (String) connection.getAttribute(cfgMgr, "CurrentEditor");
    sc.log("user with lock (after): " + userWithLock);
    connector.close();
  }
}
