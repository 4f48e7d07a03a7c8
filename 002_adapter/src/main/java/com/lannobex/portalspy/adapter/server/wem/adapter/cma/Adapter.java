/*
 * Implements a content management adapter servlet that bridges a content repository with the web
 * applications deployed on the local application server. init locates the JDK jar tool, the local
 * runtime MBean server and this server's name; getWebappInfo and the two getProjectInfo methods
 * then build AssetInfo trees of deployed webapps and repository projects. setWebappFile writes one
 * uploaded file into a deployed webapp (sealed or exploded, WAR or EAR) and redeploys it with the
 * server's Deployer. initSession must run first in a session, because setWebappFile and breakLock
 * read its cached admin host and port and its session credentials. The instance fields adminHost,
 * adminPort and strippedArchives are shared by all sessions and requests served by this servlet
 * instance.
 */
package com.lannobex.portalspy.adapter.server.wem.adapter.cma;

import com.lannobex.portalspy.adapter.server.shared.Logger;
import com.lannobex.portalspy.adapter.server.shared.PathUtils;
import com.lannobex.portalspy.adapter.server.shared.WSServerUtils;
import com.lannobex.portalspy.adapter.server.wem.adapter.BaseAdapter;
import com.lannobex.portalspy.adapter.shared.copied.UniqueIDFactory;
import com.lannobex.portalspy.adapter.shared.copied.WEMMgmtAdapter;
import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.vignette.as.client.common.RequestParameters;
import com.vignette.as.client.common.ref.ManagedObjectVCMRef;
import com.vignette.as.client.common.ref.VCMObjectRef;
import com.vignette.as.client.javabean.ManagedObject;
import com.vignette.as.client.javabean.Project;
import com.vignette.cms.client.common.ObjectId;
import com.vignette.logging.context.ContextLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import weblogic.Deployer;
import weblogic.application.ApplicationContextInternal;
import weblogic.management.configuration.AppDeploymentMBean;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * <p/>
 * Siterise: WEM content management adapter servlet
 */
public class Adapter extends BaseAdapter implements WEMMgmtAdapter {

    /**
     * context logger
     */
    private static final ContextLogger LOG = ContextLogger.getLogger(Adapter.class);

    /**
     * runtime service bean for interrogating metadata about the local environment
     */
    private ObjectName runtimeServiceMBean;
    /**
     * MBean server used from local JNDI
     */
    private MBeanServer mbs;
    /**
     * local server name
     */
    private String wlServerName;
    /**
     * admin host, cached from login parameters
     */
    private String adminHost;
    /**
     * port number for admin server, default used unless the admin server reports a listen port
     */
    private int adminPort = 27001;
    /**
     * path to the jar tool in application server installation
     */
    private String jarPath;

    /**
     * cached set of sealed archives stripped of jsp_servlet entries
     */
    private Set<String> strippedArchives = new CopyOnWriteArraySet<String>();

    /**
     * initialize servlet
     */
    @Override
    public void init() {
        // Base initialization runs first so that inherited state such as methodCache exists before
        // it is filled below.
        super.init();
        // Any failure here is logged and swallowed, so the servlet still starts but mbs,
        // runtimeServiceMBean or wlServerName may stay null, and later MBean calls would then
        // fail.
        try {
            info("Initializing Siterise Adapter CMA servlet");

            // initialize caches
            WSServerUtils.loadMethodCache(methodCache, WEMMgmtAdapter.class, Adapter.class);

            // initialize OS-specific options
            boolean isWindows = System.getProperty("os.name").startsWith("Windows");
            // java.home may name a JRE nested in a JDK, e.g. "/opt/jdk/jre", which becomes
            // "/opt/jdk/bin/jar"; a plain "/opt/jdk" becomes "/opt/jdk/bin/jar" too.
            jarPath = System.getProperty("java.home");
            if (jarPath.endsWith("jre")) {
                // Dropping the last three characters keeps the trailing separator, so
                // "/opt/jdk/jre" turns into "/opt/jdk/" before "bin/jar" is appended.
                jarPath = jarPath.substring(0, jarPath.length() - 3) + "bin/jar";
            } else {
                jarPath += "/bin/jar";
            }
            // On Windows the executable needs its suffix, giving e.g. "C:\jdk\bin/jar.exe"; the
            // mixed separators are accepted by the process launcher there.
            if (isWindows) {
                jarPath += ".exe";
            }

            // look up runtime service MBean locally
            InitialContext ctx = new InitialContext();
            // The runtime MBean server is taken from this component's JNDI environment and kept
            // for every later attribute lookup in this class.
            mbs = (MBeanServer) ctx.lookup("java:comp/env/jmx/runtime");
            runtimeServiceMBean = new ObjectName("com.bea:Name=RuntimeService,Type=" +
                    "weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
            // ServerRuntime yields the ObjectName of this server's runtime bean; its Name is
            // compared with deployment targets in getWebappInfo and used in the -targets argument
            // of setWebappFile.
            ObjectName sr = (ObjectName) mbs.getAttribute(runtimeServiceMBean, "ServerRuntime");
            wlServerName = (String) mbs.getAttribute(sr, "Name");
        } catch (Exception e) {
            error(e);
        }
    }

    private static void printProject(Project p, ServletOutputStream out, String indent) throws Exception {
        out.println(indent + p.getProjectData().getProjectPath());
        indent = indent + "\t";
        ManagedObjectVCMRef projref = new ManagedObjectVCMRef(p.getProjectData().getId());
        out.println(indent + "referred----");
        for (ManagedObjectVCMRef ref : ManagedObject.getReferredManagedObjects(projref)) {
            ManagedObject referred = ref.retrieveManagedObject();
            out.println(indent + referred);
        }
        out.println(indent + "mos----");
        for (ManagedObject mo : (List<ManagedObject>) (List) p.getManagedObjects(new RequestParameters()).asList()) {
            out.println(indent + mo);
        }
        out.println(indent + "projs----");
        for (Project sub : p.getSubprojects().asList()) {
            printProject(sub, out, indent);
        }
    }

    /**
     * generate a debug response with input attributes as plain text content
     *
     * @param req  incoming request
     * @param resp response being returned
     * @throws java.io.IOException on error processing the response stream
     */
    @Override
    protected void debugResponse(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The stream is obtained before the try block so that the finally block can always close
        // it and flush the response.
        ServletOutputStream out = resp.getOutputStream();
        try {
            resp.setHeader("Content-Type", "text/plain");
            resp.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            getServletContext().log(e.getMessage());
            out.println("ERROR! " + e);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            out.println(sw.toString());
        } finally {
            out.close();
            resp.flushBuffer();
        }
    }

    /**
     * import a Vignette import bundle content structure into WEM
     *
     * @param bundle input bundle
     * @param resp   response
     */
    @Override
    protected void importBundle(File bundle, HttpServletResponse resp) {
        // not implemented
    }

    /**
     * Builds a sorted list of "webapp" nodes, one per application targeted at this server that has
     * at least one web module; each node holds sorted "folder" children named after the module
     * context roots. Part 1 reads the domain configuration to collect application IDs targeted
     * here, and part 2 matches running application runtimes against those IDs.
     */
    @Override
    public List getWebappInfo() throws Exception {
        List<AssetInfo> webappTree = new ArrayList<AssetInfo>();
        List<String> appIDs = new ArrayList<String>();

        // locate all active webapp component runtimes on targets that match the local server
        // - part 1, retrieve list of applications with target servers that match the local instance
        ObjectName dc = (ObjectName) mbs.getAttribute(runtimeServiceMBean, "DomainConfiguration");
        ObjectName[] appDeps = (ObjectName[]) mbs.getAttribute(dc, "AppDeployments");
        // An application reached through several matching targets is added more than once; this is
        // harmless because the list is only used for contains checks.
        for (ObjectName appdep : appDeps) {
            String appid = (String) mbs.getAttribute(appdep, "ApplicationIdentifier");
            ObjectName[] targets = (ObjectName[]) mbs.getAttribute(appdep, "Targets");
            for (ObjectName target : targets) {
                String targetType = (String) mbs.getAttribute(target, "Type");
                // A cluster target counts when any of its member servers has the local name;
                // target types other than Cluster and Server are ignored.
                if ("Cluster".equals(targetType)) {
                    ObjectName[] clusterServers = (ObjectName[]) mbs.getAttribute(target, "Servers");
                    for (ObjectName server : clusterServers) {
                        String serverName = (String) mbs.getAttribute(server, "Name");
                        if (wlServerName.equals(serverName)) {
                            appIDs.add(appid);
                        }
                    }
                } else if ("Server".equals(targetType)) {
                    String serverName = (String) mbs.getAttribute(target, "Name");
                    if (wlServerName.equals(serverName)) {
                        appIDs.add(appid);
                    }
                }
            }
        }
        // - part 2, find component runtimes for active webapps that are in the subset of local apps
        ObjectName sr = (ObjectName) mbs.getAttribute(runtimeServiceMBean, "ServerRuntime");
        ObjectName[] appRTs = (ObjectName[]) mbs.getAttribute(sr, "ApplicationRuntimes");
        // Runtime names are compared with the configured ApplicationIdentifier values, so only
        // deployments found in part 1 are processed.
        for (ObjectName apprt : appRTs) {
            String appname = (String) mbs.getAttribute(apprt, "Name");
            if (appIDs.contains(appname)) {
                List<AssetInfo> children = new ArrayList<AssetInfo>();
                ObjectName[] compRTs = (ObjectName[]) mbs.getAttribute(apprt, "ComponentRuntimes");

                String compTitle = null;
                for (ObjectName comprt : compRTs) {
                    String type = (String) mbs.getAttribute(comprt, "Type");
                    if ("WebAppComponentRuntime".equals(type)) {
                        String cr = (String) mbs.getAttribute(comprt, "ContextRoot");
                        // WARNING! this uses web container internls so this is likely to be problematic
                        WebAppServletContext wasc = (WebAppServletContext) getServletContext().getContext(cr);
                        // compTitle is overwritten for each web module, so the last one wins; it
                        // is only used below when exactly one web module exists.
                        compTitle = wasc.getServletContextName();

                        // The leading slash is removed, e.g. "/shop" gives "shop"; a null root or
                        // one of two characters or fewer, such as "/" or "/a", falls back to the
                        // application ID.
                        String name = cr != null && cr.length() > 2 ? cr.substring(1) : wasc.getApplicationId();
                        AssetInfo webappAI = new AssetInfo();
                        webappAI.setType("folder");
                        webappAI.setTitle(name);
                        children.add(webappAI);
                    }
                }
                // Applications with no web modules, such as ones holding only EJB modules, get no
                // node at all.
                if (children.size() > 0) {
                    AssetInfo parent = new AssetInfo();
                    // use the servlet context name when the app has a single webapp,
                    // otherwise name this node after the app
                    String title = (compTitle != null && children.size() == 1) ? compTitle : appname;
                    parent.setTitle(title);
                    parent.setType("webapp");
                    // Children and top-level nodes are ordered by AssetInfo's natural ordering, so
                    // the result does not depend on MBean enumeration order.
                    Collections.sort(children);
                    parent.setChildren(children);
                    webappTree.add(parent);
                }
            }
        }

        Collections.sort(webappTree);
        return webappTree;
    }

    /**
     * Writes one file into a deployed webapp and redeploys it; path carries a token ID, used as
     * the context root, and a resource path inside the webapp. The branch is chosen by whether the
     * deployment is an EAR and whether its source path is an exploded directory.
     */
    @Override
    protected void setWebappFile(String path, File file) throws Exception {
        info("webapp resource");
        HttpServletRequest req = getHttpRequest();
        String adminUser = (String) req.getSession().getAttribute("siterise.adminUser");
        String adminPassword = (String) req.getSession().getAttribute("siterise.adminPassword");
        // adminHost is only set by initSession, and the credentials live in the current session,
        // so initSession must have run for this session first.
        if (adminHost == null || adminUser == null || adminPassword == null) {
            throw new Exception("WEM adapter admin URL not initialized!");
        }

        // The token ID becomes the context path, e.g. ID "shop" gives "/shop", which selects the
        // servlet context of the target webapp.
        String contextPath = "/" + PathUtils.extractTokenID(path);
        String resourcePath = PathUtils.extractTokenPath(path);

        // get single webapp context
        // WARNING! this uses web container internals so this is likely to be problematic
        WebAppServletContext wasc = (WebAppServletContext) getServletContext().getContext(contextPath);
        ApplicationContextInternal ac = wasc.getApplicationContext();
        AppDeploymentMBean admb = ac.getAppDeploymentMBean();

        // The source path is what the deployment was made from, while the staged WAR path is where
        // the server holds this web module, which can differ for EARs.
        boolean isEar = ac.isEar();
        String archivePath = admb.getSourcePath();
        String stagedWarPath = wasc.getWebAppModule().getWarPath();

        File archiveFile = new File(archivePath);
        // Base deployer arguments redeploy the whole application by its ID; -noexit keeps the
        // Deployer from ending the JVM. Branches below may append a single file for a partial
        // redeploy or a module target.
        List<String> deployerArgs = new ArrayList<String>(Arrays.asList("-adminurl", "t3://" + adminHost + ":" + adminPort,
                "-username", adminUser, "-password", adminPassword, "-name", wasc.getApplicationId(), "-noexit", "-redeploy"));
        // Sealed EAR: the WAR is extracted, patched and written back into the EAR archive.
        if (isEar && !archiveFile.isDirectory()) {  // sealed ear
            info("sealed EAR");
            // A fresh uniquely named directory under tempDir keeps concurrent uploads from sharing
            // extracted files.
            File extractDir = new File(tempDir, UniqueIDFactory.makeUID());
            extractDir.mkdir();
            String extractPath = extractDir.getCanonicalPath();

            // extract enclosed WAR from EAR
            info("found sealed ear");
            String warFileName = FileUtils.getFileName(stagedWarPath);
            // "xvf" with the WAR's file name extracts only that entry, into extractDir because
            // that is the process working directory.
            ProcessBuilder pb = new ProcessBuilder(jarPath, "xvf", archivePath, warFileName);
            pb.redirectErrorStream(true);
            pb.directory(extractDir);
            info("extractDir: " + extractDir);
            String cmdout = FileUtils.streamToString(pb.start().getInputStream());
            info("ear extract output: " + cmdout);

            // apply file to war
            String warPath = extractPath + File.separator + warFileName;
            File war = new File(warPath);
            if (!strippedArchives.contains(stagedWarPath)) {
                info("stripping war at " + warPath);
                stripArchive(war, false);
                info("war stripped");
                strippedArchives.add(stagedWarPath);
            }
            // The upload is inserted into the extracted WAR first; the next call then puts the
            // whole WAR back into the EAR under "/" plus its file name.
            rebundleArchive(war, file, resourcePath);

            // put modified war file back into ear
            rebundleArchive(archiveFile, war, "/" + warFileName);

            pb.directory(extractDir);
            cmdout = FileUtils.streamToString(pb.start().getInputStream());
            info("ear update output: " + cmdout);

            // remove temporary directory used to extract WAR from EAR
            FileUtils.deleteDirectory(extractDir);
        } else if (!isEar && !archiveFile.isDirectory()) {    // sealed war
            info("sealed WAR");
            // The sealed WAR is stripped in place only the first time per archive path;
            // stripArchive keeps the original as a ".old" file.
            if (!strippedArchives.contains(archivePath)) {
                info("stripping war at " + archivePath);
                stripArchive(archiveFile, true);
                info("war stripped");
                strippedArchives.add(archivePath);
            }
            // apply file to war
            rebundleArchive(archiveFile, file, resourcePath);
        } else if (!isEar && archiveFile.isDirectory()) {     // unsealed war
            info("unsealed WAR");
            // apply target file resource directly to the file system
            String targetPath = archivePath + resourcePath;
            checkInsideBase(archivePath, targetPath);
            FileUtils.copyFile(file.getCanonicalPath(), targetPath);
            // The leading character of the resource path is dropped, e.g. "/css/site.css" gives
            // "css/site.css", which the Deployer takes as a file for partial redeploy.
            deployerArgs.add(resourcePath.substring(1));
        } else if (isEar && archiveFile.isDirectory()) {      // unsealed ear
            info("unsealed EAR");
            // if the staged archive is unsealed, use it to patch the file
            // unsealed archives won't exist if the EAR partially processed
            // in any case, the WAR will need to be patched and reinserted in the EAR
            File stagedWar = new File(stagedWarPath);
            // Inside an exploded EAR the staged web module may still be a sealed WAR file, in
            // which case it is stripped once and patched as an archive.
            if (!stagedWar.isDirectory()) {
                if (!strippedArchives.contains(stagedWarPath)) {
                    info("stripping war at " + stagedWarPath);
                    stripArchive(stagedWar, false);
                    info("war stripped");
                    strippedArchives.add(stagedWarPath);
                }
                // if staged archive is sealed, use it to patch the file
                rebundleArchive(stagedWar, file, resourcePath);
            } else {
                // if target is unsealed, use file resource directly to overwrite the existing file
                String targetPath = stagedWarPath + resourcePath;
                checkInsideBase(stagedWarPath, targetPath);
                FileUtils.copyFile(file.getCanonicalPath(), targetPath);
                deployerArgs.add(resourcePath.substring(1));
            }
            // Redeploy is limited to this web module on the local server, e.g. "shop@server1" when
            // the module ID is "shop".
            deployerArgs.add("-targets");
            deployerArgs.add(wasc.getWebAppModule().getId() + "@" + wlServerName);
        }

        info("removing admin locks");
        try {
            // Any pending configuration edit on the admin server is cancelled first; a failure
            // here is only logged and the redeploy still runs.
            breakLock();
        } catch (Exception e) {
            error("Attempt to preemptively break rtsvc lock failed.", e);
        }

        info("starting redeploy");
        // mainWithExceptions reports failure by throwing, so an error reaches the caller of
        // setWebappFile rather than being printed by the tool.
        Deployer.mainWithExceptions(deployerArgs.toArray(new String[deployerArgs.size()]));
        info("finished redeploy");
    }

    /**
     * Copies the file into a temporary tree that mirrors resourcePath and runs "jar uvf" from that
     * tree's root, so the archive entry name is resourcePath without its leading slash. For
     * "/css/site.css", fileName is "site.css" and dirPath is "/css" (13 - 8 - 1 = 4 characters),
     * so the copy lands at base + "/css/site.css"; for "/index.jsp" dirPath is empty and the copy
     * lands directly in base.
     */
    private void rebundleArchive(File archive, File file, String resourcePath) throws IOException {
        String rebundleBase = tempDir + File.separator + UniqueIDFactory.makeUID();

        String fileName = FileUtils.getFileName(resourcePath);
        String dirPath = resourcePath.substring(0, resourcePath.length() - fileName.length() - 1);
        String rebundlePath = dirPath.length() > 0 ? rebundleBase + dirPath : rebundleBase;
        // The check runs before any directory is created or file copied, so a path such as
        // "/../x.jsp" fails with nothing written.
        checkInsideBase(rebundleBase, rebundlePath + File.separator + fileName);
        File rebundleDir = new File(rebundlePath);
        rebundleDir.mkdirs();

        FileUtils.copyFile(file.getCanonicalPath(), rebundlePath + File.separator + fileName);
        ProcessBuilder pb = new ProcessBuilder(jarPath, "uvf", archive.getCanonicalPath(), resourcePath.substring(1));
        pb.redirectErrorStream(true);
        // The working directory must be the tree's root; otherwise the relative entry name passed
        // to jar would not find the copied file.
        pb.directory(new File(rebundleBase));
        String cmdout = FileUtils.streamToString(pb.start().getInputStream());
        info("rebundle archive output: " + cmdout);

        FileUtils.deleteDirectory(rebundleDir);
    }

    /**
     * Ensure that a target path resolves to a location within the given base directory.
     *
     * @param basePath   base directory
     * @param targetPath path built from the base directory and a resource path
     * @throws java.io.IOException if the target lies outside the base directory
     */
    private static void checkInsideBase(String basePath, String targetPath) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links, so the comparison is made on
        // where the paths really point.
        String base = new File(basePath).getCanonicalPath();
        String target = new File(targetPath).getCanonicalPath();
        // Comparing against base plus a separator keeps a sibling such as "/app2/x" from passing
        // as inside "/app".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.startsWith(prefix)) {
            throw new IOException("Resource path outside of application directory: " + targetPath);
        }
    }

    /**
     * Remove jsp_servlet entries from the archive, replacing it in place if any were found.
     *
     * @param war        root war file
     * @param backupFile keep the original archive with an ".old" suffix
     * @throws java.io.IOException on error accessing any of the contained objects
     */
    private static void stripArchive(File war, boolean backupFile) throws IOException {
        // Copies every entry whose name does not contain "jsp_servlet" into a new unique file and
        // only replaces the original if at least one entry was dropped.
        String warPath = war.getCanonicalPath();
        File strippedWar = FileUtils.getUniqueFile(war);
        boolean filtered = false;
        JarInputStream jis = new JarInputStream(new FileInputStream(war));
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(strippedWar));
        byte[] buffer = new byte[1024];
        JarEntry je;
        while ((je = jis.getNextJarEntry()) != null) {
            if (!je.getName().contains("jsp_servlet")) {
                // A compressed size of -1 lets the output stream compute it anew, since the
                // recompressed data may not match the size recorded in the source archive.
                je.setCompressedSize(-1);
                jos.putNextEntry(je);
                int len;
                // read returns -1 at the end of the current entry, which ends the copy of that
                // entry.
                while ((len = jis.read(buffer)) >= 0) {
                    jos.write(buffer, 0, len);
                }
                jos.closeEntry();
            } else {
                filtered = true;
            }
        }
        jis.close();
        jos.close();
        // With nothing filtered the copy is deleted and the original archive stays as it was.
        if (filtered) {
            if (backupFile) {
                // The backup name adds a suffix, e.g. "app.war" is kept as "app.war.old" before
                // the stripped copy takes its place.
                File backupWar = new File(warPath + ".old");
                String backupWarPath = backupWar.getAbsolutePath();
                FileUtils.moveFile(warPath, backupWarPath);
            }
            String strippedWarPath = strippedWar.getAbsolutePath();
            FileUtils.moveFile(strippedWarPath, warPath);
        } else {
            strippedWar.delete();
        }
    }

    /**
     * WS interface
     */

    /**
     * initialize credentials user for the current session
     *
     * @param cmsUser       CMS user name
     * @param cmsPassword   CMS password
     * @param adminUser     admin user name
     * @param adminPassword admin password
     * @param adminServer   name of the admin server whose listen address and port are used
     * @throws Exception on error reading the admin server attributes
     */
    public void initSession(String cmsUser, String cmsPassword, String adminUser, String adminPassword, String adminServer) throws Exception {
        // Credentials are stored per HTTP session, while the admin host and port found here are
        // stored in instance fields shared by every session.
        HttpServletRequest req = getHttpRequest();
        HttpSession session = req.getSession();
        session.setAttribute("siterise.cmsUser", cmsUser);
        session.setAttribute("siterise.cmsPassword", cmsPassword);
        session.setAttribute("siterise.adminUser", adminUser);
        session.setAttribute("siterise.adminPassword", adminPassword);
        // The server name is placed into an ObjectName, e.g. "AdminServer" gives
        // "com.bea:Name=AdminServer,Type=Server", read through the local MBean server.
        ObjectName servermbean = new ObjectName("com.bea:Name=" + adminServer + ",Type=Server");
        adminHost = (String) mbs.getAttribute(servermbean, "ListenAddress");
        Integer port = (Integer) mbs.getAttribute(servermbean, "ListenPort");
        // The 27001 default is kept when no port or a non-positive port is reported.
        if (port != null && port > 0) {
            adminPort = port;
        }
    }

    /**
     * Returns the child nodes built under a placeholder for the project, using the inherited
     * attachChildRefs with no checksum map and this object as logger; an unknown project gives an
     * empty list.
     */
    public List getProjectInfo(String projectID, boolean recurse) throws Exception {
        AssetInfo placeholder = null;
        Project p = Project.findById(new ObjectId(projectID));
        if (p != null) {
            placeholder = getProjectAsset(p);
            VCMObjectRef ref = new VCMObjectRef(p.getProjectData().getId());
            Set<String> usedIDs = new HashSet<String>();
            attachChildRefs(placeholder, ref, usedIDs, null, recurse, this);
        }
        return placeholder != null ? placeholder.getChildren() : new ArrayList<AssetInfo>();
    }

    /**
     * Maps a project to a "folder" node whose UID is the string form of the project's object ID
     * and whose title is its name.
     */
    private static AssetInfo getProjectAsset(Project p) throws Exception {
        AssetInfo pai = new AssetInfo();
        pai.setUID(p.getProjectData().getId().getId());
        pai.setType("folder");
        pai.setTitle(p.getProjectData().getName());
        return pai;
    }

    /**
     * Tries the inherited lookup first; if it throws, parentUID is treated as a project ID. When
     * both fail, the error is logged and an empty immutable list is returned.
     */
    @Override
    public List getDependencyInfo(String parentUID, boolean recurse) throws Exception {
        List retval = Collections.emptyList();
        try {
            retval = super.getDependencyInfo(parentUID, recurse);
        } catch (Exception e) {
            try {
                Set<String> parentUIDs = new HashSet<String>();
                // original exception may have thrown because either the object is unknown
                // or the parent ID specified is a project; test it for this case
                Project p = Project.findById(new ObjectId(parentUID));
                // If no project is found, p is null and this call throws, which is caught below
                // and logged as an unrecognized object.
                AssetInfo placeholder = getProjectAsset(p);
                VCMObjectRef ref = new VCMObjectRef(p.getProjectData().getId());
                attachChildRefs(placeholder, ref, parentUIDs, null, recurse, this);
                retval = placeholder.getChildren();
            } catch (Exception e3) {
                error("Unrecognized object - " + parentUID, e3);
            }
        }
        return retval;
    }

    /**
     * Returns a two-element list: an array of references to the project's managed objects, then
     * the project path. Each subproject is also added to parentAI as a folder node, and its
     * contents are attached only when recurse is true.
     */
    public static List attachProjectRefs(AssetInfo parentAI, VCMObjectRef parent, Set<String> usedIDs, Map<String, Long> calculatedChecksums, boolean recurse, Logger log) throws Exception {
        List retval = new ArrayList();
        Project p = Project.findById(parent.getObjectId());
        List<ManagedObjectVCMRef> morefs = new ArrayList<ManagedObjectVCMRef>();
        for (ManagedObject mo : (List<ManagedObject>) (List) p.getManagedObjects(new RequestParameters()).asList()) {
            morefs.add(new ManagedObjectVCMRef(mo));
        }
        retval.add(morefs.toArray(new ManagedObjectVCMRef[morefs.size()]));
        retval.add(p.getProjectData().getProjectPath());
        for (Project sub : p.getSubprojects().asList()) {
            AssetInfo subAI = getProjectAsset(sub);
            parentAI.addChild(subAI);
            VCMObjectRef ref = new VCMObjectRef(sub.getProjectData().getId());
            if (recurse) {
                attachChildRefs(subAI, ref, usedIDs, calculatedChecksums, true, log);
            }
        }
        return retval;
    }

    /**
     * Lists only the root projects, as folder nodes without children.
     */
    public List getProjectInfo() throws Exception {
        List projectList = new ArrayList();
        for (Project p : Project.getRootProjects().asList()) {
            projectList.add(getProjectAsset(p));
        }
        return projectList;
    }

    /**
     * Silently does nothing unless initSession has supplied the admin host and this session holds
     * both admin credentials.
     */
    private void breakLock() throws Exception {
        HttpServletRequest req = getHttpRequest();
        String adminUser = (String) req.getSession().getAttribute("siterise.adminUser");
        String adminPassword = (String) req.getSession().getAttribute("siterise.adminPassword");
        if (adminHost == null || adminUser == null || adminPassword == null) {
            return;
        }

        JMXServiceURL serviceURL =
                new JMXServiceURL("t3", adminHost, adminPort, "/jndi/weblogic.management.mbeanservers.edit");

        Hashtable h = new Hashtable();
        h.put(Context.SECURITY_PRINCIPAL, adminUser);
        h.put(Context.SECURITY_CREDENTIALS, adminPassword);
        // This property selects the server's own JMX client protocol handlers, which a t3 service
        // URL needs.
        h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
        JMXConnector connector = JMXConnectorFactory.connect(serviceURL, h);
        MBeanServerConnection connection = connector.getMBeanServerConnection();

        ObjectName service = new ObjectName("com.bea:Name=EditService,Type=weblogic.management.mbeanservers.edit.EditServiceMBean");
        ObjectName cfgMgr = (ObjectName) connection.getAttribute(service, "ConfigurationManager");

        // cancelEdit takes no arguments, so both the parameter and signature arrays are null.
        connection.invoke(cfgMgr, "cancelEdit", null, null);
        connector.close();
    }

    /**
     * These delegates route logging to the class logger, which lets this object be passed as the
     * logger argument to attachChildRefs.
     */
    public void error(String message) {
        LOG.error(message);
    }

    public void error(Throwable t) {
        LOG.error(t);
    }

    public void error(String message, Throwable t) {
        LOG.error(message, t);
    }

    public void debug(String message) {
        LOG.debug(message);
    }

    public void warn(String message) {
        LOG.warn(message);
    }

    public void warn(Throwable t) {
        LOG.warn(t);
    }

    public void warn(String message, Throwable t) {
        LOG.warn(message, t);
    }

    public void info(String message) {
        LOG.info(message);
    }


}
