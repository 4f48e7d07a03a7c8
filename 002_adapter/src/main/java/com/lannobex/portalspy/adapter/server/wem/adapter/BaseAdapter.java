package com.lannobex.portalspy.adapter.server.wem.adapter;

import com.lannobex.portalspy.adapter.server.shared.Logger;
import com.lannobex.portalspy.adapter.server.shared.MethodInfo;
import com.lannobex.portalspy.adapter.server.shared.PathUtils;
import com.lannobex.portalspy.adapter.server.shared.WSServerUtils;
import com.lannobex.portalspy.adapter.shared.copied.UniqueIDFactory;
import com.lannobex.portalspy.adapter.shared.copied.WEMAdapter;
import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.lannobex.portalspy.adapter.shared.static015.WSConstants;
import com.vignette.as.client.common.ref.ManagedObjectVCMRef;
import com.vignette.as.client.common.ref.VCMObjectRef;
import com.vignette.as.client.javabean.ManagedObject;
import com.vignette.as.client.javabean.Project;
import com.vignette.cms.client.common.ObjectId;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * <p/>
 * Siterise: base of the WEM adapter servlets (content management on WebLogic, delivery on Tomcat).
 * Answers pings, decodes remote calls of the client's WEMClientAdapter and runs them on the
 * subclass through the method cache.
 */
public abstract class BaseAdapter extends HttpServlet implements WEMAdapter, Logger {

    /**
     * project adapter whose static attachProjectRefs lists a project's objects and subprojects (content management only)
     */
    private static final String PROJECT_ADAPTER = "com.lannobex.portalspy.adapter.server.wem.adapter.cma.Adapter";

    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();

    /**
     * remote method key (name+argType+...) to implementing method
     */
    protected Map methodCache;
    /**
     * tickets of running long requests
     */
    protected Map longRunningRequests = new Hashtable();
    /**
     * servlet temp directory for uploads and scratch files
     */
    protected File tempDir;

    /**
     * initialize servlet: temp directory and the WEMAdapter methods
     */
    @Override
    public void init() {
        methodCache = new Hashtable();
        tempDir = (File) getServletContext().getAttribute("javax.servlet.context.tempdir");
        if (tempDir == null) {
            tempDir = new File(System.getProperty("java.io.tmpdir"));
        }
        try {
            WSServerUtils.loadMethodCache(methodCache, WEMAdapter.class, getClass());
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * a GET is a ping, or a debug dump with the "debug" parameter
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (req.getParameter("debug") != null) {
            debugResponse(req, resp);
        } else {
            ping(req, resp);
        }
    }

    /**
     * a POST with the AdapterAction header (or a multipart upload) is a remote call; any other POST,
     * such as the login form of the WEM management connection, is answered with a ping
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        boolean multipart = ServletFileUpload.isMultipartContent(req);
        if (req.getHeader(ADAPTER_HEADER) == null && !multipart) {
            ping(req, resp);
            return;
        }

        Object retval = WSServerUtils.processTicket(req, resp, longRunningRequests);
        if (retval == Boolean.TRUE) { // answered
            return;
        } else if (retval == Boolean.FALSE) { // not a ticket: run the method
            MethodInfo mi = multipart ? processMultipart(req) : new MethodInfo();
            if (!multipart) {
                mi.setMethodName(req.getParameter(METHOD_KEY));
                String[] argTypes = req.getParameterValues(ARG_TYPE_KEY);
                if (argTypes != null && argTypes.length > 0) {
                    mi.setParamTypes(Arrays.asList(argTypes));
                }
                String[] args = req.getParameterValues(ARG_KEY);
                if (args != null && args.length > 0) {
                    mi.setParams(new LinkedList(Arrays.asList(args)));
                }
            }

            if (mi.getMethodName() == null) {
                // no method: an uploaded bundle to import
                if (mi.getFiles().size() == 1) {
                    importBundle((File) mi.getFiles().get(0), resp);
                } else {
                    WSServerUtils.returnError("No web service method specified!", resp);
                }
                return;
            }

            setHttpRequest(req);
            try {
                retval = WSServerUtils.processMethod(resp, mi, methodCache, longRunningRequests, this);
            } finally {
                setHttpRequest(null);
            }
        }

        if (retval != null) {
            WSServerUtils.processResponse(req, resp, retval);
        }
    }

    private MethodInfo processMultipart(HttpServletRequest req) throws IOException {
        MethodInfo mi = new MethodInfo();
        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setRepository(tempDir);
        List<String> argTypes = new ArrayList<String>();
        try {
            for (FileItem fi : (List<FileItem>) new ServletFileUpload(factory).parseRequest(req)) {
                String name = fi.getFieldName();
                if (!fi.isFormField()) {
                    File dir = new File(tempDir, UniqueIDFactory.makeUID());
                    dir.mkdir();
                    File f = new File(dir, FileUtils.getFileName(fi.getName() != null ? fi.getName() : name));
                    fi.write(f);
                    mi.getFiles().add(f);
                } else if (METHOD_KEY.equals(name)) {
                    mi.setMethodName(fi.getString("UTF-8"));
                } else if (ARG_KEY.equals(name)) {
                    mi.getParams().add(fi.getString("UTF-8"));
                } else if (ARG_TYPE_KEY.equals(name)) {
                    argTypes.add(fi.getString("UTF-8"));
                }
            }
        } catch (Exception e) {
            throw new IOException("Could not read multipart request: " + e, e);
        }
        mi.setParamTypes(argTypes);
        return mi;
    }

    /**
     * answer with the adapter version, memory use and server id
     */
    protected void ping(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Runtime rt = Runtime.getRuntime();
        long total = rt.totalMemory();
        String responseXML = XML_HEADER + "<pingresponse adapterver=\"" + VersionInfo.getWEMAdapterVersion() + "\""
                + " usedmem=\"" + (total - rt.freeMemory()) + "\" totalmem=\"" + total + "\" maxmem=\"" + rt.maxMemory() + "\""
                + " clusterid=\"\" serverid=\"" + getServerID() + "\" />\n";
        byte[] body = responseXML.getBytes("UTF-8");
        resp.setContentType("text/xml");
        resp.setContentLength(body.length);
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.getOutputStream().write(body);
        resp.flushBuffer();
    }

    /**
     * id of this WEM server: host name and context path of the adapter
     */
    protected String getServerID() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            host = "localhost";
        }
        return host + getServletContext().getContextPath();
    }

    protected HttpServletRequest getHttpRequest() {
        return CURRENT_REQUEST.get();
    }

    private void setHttpRequest(HttpServletRequest req) {
        CURRENT_REQUEST.set(req);
    }

    /**
     * write a plain text debug response
     */
    protected abstract void debugResponse(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    /**
     * import an uploaded bundle (multipart POST with one file and no method)
     */
    protected abstract void importBundle(File bundle, HttpServletResponse resp);

    /**
     * write a file into a webapp, path %webapp.&lt;context&gt;%/&lt;resource&gt;
     */
    protected abstract void setWebappFile(String path, File file) throws Exception;

    public abstract List getWebappInfo() throws Exception;

    /**
     * WS interface
     */

    public Map getServerInfo() throws Exception {
        Map serverInfo = new HashMap();
        HttpServletRequest req = getHttpRequest();

        Map installation = new HashMap();
        installation.put(WSConstants.WEM_SERVER_ID_KEY, getServerID());
        if (req != null) {
            installation.put(WSConstants.WEM_BASE_URL, req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort());
        }
        installation.put("Servlet Engine", getServletContext().getServerInfo());
        installation.put("Adapter Web Home", getServletContext().getRealPath(""));
        serverInfo.put(WSConstants.INSTALLATION_INFO_KEY, installation);

        Runtime rt = Runtime.getRuntime();
        Map memory = new HashMap();
        memory.put("TotalMemory", rt.totalMemory());
        memory.put("UsedMemory", rt.totalMemory() - rt.freeMemory());
        memory.put("MaxMemory", rt.maxMemory());
        serverInfo.put(WSConstants.MEMORY_INFO_KEY, memory);

        Properties props = new Properties();
        for (String name : Collections.list(getServletContext().getInitParameterNames())) {
            props.setProperty(name, getServletContext().getInitParameter(name));
        }
        serverInfo.put(WSConstants.PROPS_INFO_KEY, props);

        Properties system = new Properties();
        system.putAll(System.getProperties());
        system.setProperty("portalspy.adapter", getClass().getName());
        system.setProperty(LOG_LEVEL_KEY, "5");
        serverInfo.put(WSConstants.SYSTEM_INFO_KEY, system);
        return serverInfo;
    }

    /**
     * configuration file groups (name to map of path to FileInfo); subclasses add theirs
     */
    public Map getConfigInfo() throws Exception {
        return new HashMap();
    }

    public List getWebappInfo(String path, boolean recurse) throws Exception {
        return WSServerUtils.getWebappInfo(path, recurse, true, getServletContext(), this);
    }

    /**
     * top level objects: those that no other object refers to (e.g. the sites)
     */
    public List getDependencyInfo() throws Exception {
        List<AssetInfo> roots = new ArrayList<AssetInfo>();
        for (ManagedObject mo : ManagedObject.getRootManagedObjects()) {
            roots.add(getObjectAsset(mo));
        }
        Collections.sort(roots);
        return roots;
    }

    /**
     * objects referred to by the given managed object
     *
     * @throws Exception if the id is no managed object (e.g. a project)
     */
    public List getDependencyInfo(String objectID, boolean recurse) throws Exception {
        ManagedObjectVCMRef ref = new ManagedObjectVCMRef(new ObjectId(objectID));
        ManagedObject mo = ref.retrieveManagedObject();
        if (mo == null) {
            throw new Exception("Unknown managed object: " + objectID);
        }
        AssetInfo placeholder = getObjectAsset(mo);
        Set<String> usedIDs = new HashSet<String>(Collections.singleton(objectID));
        attachChildRefs(placeholder, ref, usedIDs, null, recurse, this);
        return placeholder.getChildren();
    }

    /**
     * Attach the objects below a reference to its asset: the objects and subprojects of a project
     * (through the content management adapter's attachProjectRefs), else the referred objects.
     * An object already in usedIDs is attached without its children, which stops reference cycles.
     *
     * @param calculatedChecksums checksums by object id, passed down to project listing (may be null)
     */
    public static void attachChildRefs(AssetInfo parent, VCMObjectRef ref, Set<String> usedIDs, Map<String, Long> calculatedChecksums,
                                       boolean recurse, Logger log) throws Exception {
        ManagedObjectVCMRef[] children = null;
        if (Project.findById(ref.getObjectId()) != null) {
            Method projectRefs = getProjectRefsMethod();
            if (projectRefs == null) {
                log.warn("Projects are not listed by this adapter: " + ref.getObjectId());
                return;
            }
            try {
                children = (ManagedObjectVCMRef[]) ((List) projectRefs.invoke(null, parent, ref, usedIDs, calculatedChecksums, recurse, log)).get(0);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        } else {
            children = ManagedObject.getReferredManagedObjects(new ManagedObjectVCMRef(ref.getObjectId()));
        }
        for (ManagedObjectVCMRef child : children) {
            ManagedObject mo = child.retrieveManagedObject();
            if (mo == null) {
                log.warn("Dangling reference to " + child.getObjectId());
                continue;
            }
            AssetInfo ai = getObjectAsset(mo);
            parent.addChild(ai);
            if (recurse && usedIDs.add(mo.getId().getId())) {
                attachChildRefs(ai, child, usedIDs, calculatedChecksums, true, log);
            }
        }
    }

    private static Method getProjectRefsMethod() {
        try {
            return Class.forName(PROJECT_ADAPTER).getMethod("attachProjectRefs", AssetInfo.class, VCMObjectRef.class, Set.class, Map.class,
                    boolean.class, Logger.class);
        } catch (Exception e) { // delivery adapter: no projects
            return null;
        }
    }

    private static AssetInfo getObjectAsset(ManagedObject mo) {
        AssetInfo ai = new AssetInfo();
        ai.setUID(mo.getId().getId());
        ai.setType(mo.getType());
        ai.setTitle(mo.getName());
        ai.setExpirable(true);
        return ai;
    }

    /**
     * not supported for WEM
     */
    public AssetInfo duplicate(String objectID) throws Exception {
        throw new UnsupportedOperationException("duplicate is not supported by the WEM adapter");
    }

    public File getFile(String filePath) throws Exception {
        return WSServerUtils.getFile(filePath, getServletContext(), this);
    }

    public String getTextFile(String filePath) throws Exception {
        File f = getFile(filePath);
        if (f == null) {
            throw new FileNotFoundException(filePath);
        }
        return FileUtils.textFileToString(f);
    }

    public void setTextFile(String filePath, String data) throws Exception {
        File tmpfile = File.createTempFile("siterise", null, tempDir);
        try {
            FileUtils.streamToTextFile(new ByteArrayInputStream(data.getBytes("UTF-8")), tmpfile);
            setFile(filePath, tmpfile);
        } finally {
            tmpfile.delete();
        }
    }

    /**
     * write a file: webapp paths go to setWebappFile, others are copied to their real path
     */
    protected void setFile(String path, File file) throws Exception {
        debug("Writing file path " + path + " with file " + file + " of size " + file.length());
        if (path.startsWith(PathUtils.WEBAPP_PREFIX)) {
            setWebappFile(path, file);
        } else {
            FileUtils.copyFile(file.getCanonicalPath(), PathUtils.virtualToRealPath(path, getServletContext(), this));
        }
    }

    /**
     * a page of the server log (system property siterise.logfile, else Tomcat's catalina.out), counted from the end
     */
    public String getLogPage(int page, int filesPerPage) throws Exception {
        String logPath = System.getProperty("siterise.logfile",
                System.getProperty("catalina.base", ".") + File.separator + "logs" + File.separator + "catalina.out");
        File logFile = new File(logPath);
        if (page < 1 || filesPerPage < 1 || !logFile.isFile()) {
            warn("No log page " + page + " in " + logPath);
            return "";
        }
        List<String> lines = new ArrayList<String>();
        RandomAccessFile raf = new RandomAccessFile(logFile, "r");
        try {
            for (String line; (line = raf.readLine()) != null; ) {
                lines.add(line);
            }
        } finally {
            raf.close();
        }
        int end = Math.max(0, lines.size() - (page - 1) * filesPerPage);
        StringBuilder buf = new StringBuilder();
        for (String line : lines.subList(Math.max(0, end - filesPerPage), end)) {
            buf.append(line).append('\n');
        }
        return buf.toString();
    }

    public long[] getChecksums(String[] filePaths) throws Exception {
        return WSServerUtils.getChecksums(filePaths, getServletContext(), this);
    }

    public void executeScript(String script) throws Exception {
        if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            script = WSConstants.WIN_RESTART_PREFIX + "\"" + script + "\"";
        }
        debug("Running script: " + script);
        Runtime.getRuntime().exec(script);
    }

    /**
     * expire the given objects from the delivery cache
     */
    public void expireFromCache(String[] objectIDs) throws Exception {
        if (objectIDs == null) {
            return;
        }
        for (String id : objectIDs) {
            ManagedObject mo = new ManagedObjectVCMRef(new ObjectId(id)).retrieveManagedObject();
            if (mo == null) {
                warn("Cannot expire unknown object " + id);
            } else {
                mo.expireFromCache();
            }
        }
    }
}
