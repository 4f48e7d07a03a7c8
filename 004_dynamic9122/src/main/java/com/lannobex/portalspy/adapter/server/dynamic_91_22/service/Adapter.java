package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import com.epicentric.common.Installation;
import com.epicentric.common.Props;
import com.epicentric.common.listgenerator.PagedIterator;
import com.epicentric.common.website.EntityUtils;
import com.epicentric.common.website.InitUtils;
import com.epicentric.components.PortalServicesComponent;
import com.epicentric.deployment.AbstractComponentArchive;
import com.epicentric.deployment.AbstractComponentResource;
import com.epicentric.deployment.ArchiveNotSupportedException;
import com.epicentric.deployment.ComponentDeploymentManager;
import com.epicentric.deployment.ComponentDescriptor;
import com.epicentric.deployment.ComponentManagementServiceProvider;
import com.epicentric.deployment.DeploymentContext;
import com.epicentric.deployment.DeploymentException;
import com.epicentric.deployment.DeploymentUtils;
import com.epicentric.deployment.DescriptorID;
import com.epicentric.deployment.sql.SQLComponentArchive;
import com.epicentric.dom.DOMUtils;
import com.epicentric.dom.html.Entities;
import com.epicentric.i18n.format.FormattableBundle;
import com.epicentric.i18n.format.FormattingContext;
import com.epicentric.i18n.utils.PropertyResourceImporter;
import com.epicentric.metastore.MetaStore;
import com.epicentric.metastore.MetaStoreDocument;
import com.epicentric.metastore.MetaStoreFolder;
import com.epicentric.metrics.agent.DataPersister;
import com.epicentric.metrics.agent.MetricsAgent;
import com.epicentric.metrics.agent.mbeans.config.ClusterConfig;
import com.epicentric.metrics.agent.mbeans.config.InstallationConfig;
import com.epicentric.metrics.agent.mbeans.config.ServerConfig;
import com.epicentric.metrics.agent.mbeans.monitor.SessionManager;
import com.epicentric.metrics.data.MetricsLogElement;
import com.epicentric.navigation.Menu;
import com.epicentric.navigation.MenuItem;
import com.epicentric.navigation.MenuManager;
import com.epicentric.navigation.MenuUtils;
import com.epicentric.page.Page;
import com.epicentric.page.PageManager;
import com.epicentric.page.PageUtils;
import com.epicentric.portalbeans.PortalBean;
import com.epicentric.portalbeans.PortalBeanDeploymentConfiguration;
import com.epicentric.portalbeans.PortalBeanDeploymentManager;
import com.epicentric.portalbeans.PortalBeanDescriptor;
import com.epicentric.segment.internal.Segment;
import com.epicentric.segment.internal.SegmentManager;
import com.epicentric.services.internal.ServiceConfigurationImpl;
import com.epicentric.services.internal.ServiceFrameworkManager;
import com.epicentric.services.internal.ServiceImplementationDefinition;
import com.epicentric.services.internal.ServiceTypeDefinition;
import com.epicentric.site.Site;
import com.epicentric.site.SiteManager;
import com.epicentric.task.TaskScheduler;
import com.epicentric.template.BrandingManager;
import com.epicentric.template.Style;
import com.epicentric.template.Template;
import com.epicentric.template.TemplateArchiveUtils;
import com.epicentric.template.TemplateManager;
import com.epicentric.template.TemplateUtils;
import com.epicentric.template.Theme;
import com.epicentric.template.ThemeManager;
import com.epicentric.template.sqltemplatemanager.SQLStyle;
import com.epicentric.template.sqltemplatemanager.SQLStyleManager;
import com.epicentric.template.sqltemplatemanager.SQLTemplate;
import com.epicentric.uid.UIDNotFoundException;
import com.epicentric.uid.internal.DuplicationNotSupportedException;
import com.epicentric.uid.internal.UIDRegistry;
import com.epicentric.user.User;
import com.oreilly.servlet.MultipartRequest;
import com.oreilly.servlet.multipart.DefaultFileRenamePolicy;
import com.oreilly.servlet.multipart.FileRenamePolicy;
import com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove.MenuItemDeploymentManager;
import com.lannobex.portalspy.adapter.server.fixed015.BaseServlet;
import com.lannobex.portalspy.adapter.server.fixed015.CacheManager;
import com.lannobex.portalspy.adapter.server.fixed015.PSADisplay;
import com.lannobex.portalspy.adapter.server.fixed015.PSADisplayHelper;
import com.lannobex.portalspy.adapter.server.fixed015.PSADisplayState;
import com.lannobex.portalspy.adapter.server.fixed015.PSARemoveAction;
import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.ObjTypeComparator;
import com.lannobex.portalspy.adapter.shared.static015.PortletInfo;
import com.lannobex.portalspy.adapter.shared.static015.PropSetFileInfo;
import com.lannobex.portalspy.adapter.shared.static015.PropertiesSetUtils;
import com.lannobex.portalspy.adapter.shared.static015.ReflectionUtils;
import com.lannobex.portalspy.adapter.shared.static015.UniquelyIdentifiable;
import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.vignette.portal.config.PortalEnvironment;
import com.vignette.portal.config.PortalSystem;
import com.vignette.portal.config.external.ExternalPortalEnvironment;
import com.vignette.portal.log.Log;
import com.vignette.portal.log.LogConfiguration;
import com.vignette.portal.log.LogWrapper;
import com.vignette.portal.log.spi.LogInterface;
import com.vignette.portal.naming.PortalInitialContext;
import com.vignette.portal.portlet.management.external.PortletManager;
import com.vignette.portal.portlet.management.external.PortletPersistenceException;
import com.vignette.portal.portlet.management.external.PortletProperty;
import com.vignette.portal.portlet.management.external.PortletResourceNotFoundException;
import com.vignette.portal.portlet.management.external.PortletTypeManager;
import com.vignette.portal.portlet.management.external.backwardscompatibility.PortalBeanRegistry;
import com.vignette.portal.portlet.management.external.backwardscompatibility.PortalBeanTypeRegistry;
import com.vignette.portal.portlet.management.external.filter.filters.TypeBasedPortletFilter;
import com.vignette.portal.portlet.management.internal.implementation.provider.jsr.JsrPortletApplicationSpiImpl;
import com.vignette.portal.portlet.management.internal.implementation.provider.jsr.JsrPortletTypeSpiImpl;
import com.vignette.portal.portlet.management.internal.implementation.standard.StandardPortlet;
import com.vignette.portal.portlet.management.internal.implementation.standard.StandardPortletType;
import com.vignette.portal.website.admin.internal.component.ComponentImpl;
import com.vignette.portal.website.admin.internal.component.ComponentRegistry;
import com.vignette.portal.website.admin.internal.control.AdminRequestImpl;
import com.vignette.portal.website.admin.internal.display.DisplayStateManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Adapter extends BaseServlet implements PortalAdapter, Logger {

    private static final LogWrapper LOG = new LogWrapper(Adapter.class);

    // relative webapp path of PortalBean descriptors
    static final String PBD_PATH = "/WEB-INF/config/beans/defs";
    // names of cache for portlet type archive objects and list of portletType assetInfoObjects
    private static final String PORTALBEAN_ARCHIVE_CACHE = "portletTypeArchives";
    private static final String PORTLET_TYPE_ASSET_CACHE = "portletTypeAssets";

    private static final File PORTAL_PROPS_FILE = new File(Installation.properties_dir, "properties.txt");
    private static final Pattern PROPS_SCAN = Pattern.compile("^([a-zA-Z_0-9.]*)\\s*=\\s*(.*)$");

    // PortalBean class that has secondary renderers
    private static final String STORY_PUBLISHER_CLASS = "com.epicentric.portalbeans.beans.storypublisherbean.StoryPublisherBean";
    // PortalBean for DPM templating bean
    private static final String DPM_REGION_BEAN_CLASS = "com.vignette.ext.templating.portlets.RegionBean";

    private static final Map<String, List<String>> WEBAPPS;

    static {
        WEBAPPS = new Hashtable<String, List<String>>();
        WEBAPPS.put("DPM", Arrays.asList("vgn-ext-templating", "sites", "vgn-tas", "vgn-webapi", "sde-cda", "vgn-innovate"));
        WEBAPPS.put("Tempo Social", Arrays.asList("vgn-community-applications", "vgn-community-services"));
        WEBAPPS.put("Portal", Arrays.asList("vgnhpdadmin"));
    }

    private static final ThreadLocal CURRENT_REQUEST = new ThreadLocal();
    private static final ThreadLocal CURRENT_RESPONSE = new ThreadLocal();
    private static final FileRenamePolicy MULTIPART_RENAME = new DefaultFileRenamePolicy();

    private static final String PB_DESCRIPTOR_ID = "descriptor-id";
    private static final String PB_WEB_DEPLOYMENT_PATH = "web-deployment-path";
    private static final String PB_LOCALE_KEY = "locale-key";

    private ExternalPortalEnvironment portalEnv;
    private Properties portalProps;
    private LogInterface logInterface;
    private File webappDir;
    private String webappDirPath;
    private double numericVersion;
    private String myPagesNavBlockID;
    private ServletContext servletContext;
    private String portalContext;
    private boolean adminNode = true;
    private Map methodCache = new Hashtable();
    private Map longRunningRequests = new Hashtable();
    private File tempDir;

    /**
     * Initialize the servlet.
     */
    public void init() {

        try {

            PortalInitialContext context = new PortalInitialContext();
            portalEnv = (ExternalPortalEnvironment) context.lookup(PortalEnvironment.CONTEXT_URI);
            PortalSystem system = (PortalSystem) context.lookup(PortalSystem.CONTEXT_URI);
            logInterface = (LogInterface) context.lookup(LogInterface.CONTEXT_URI + "_Log4J");

            portalProps = system.getProperties();
            if (portalProps == null || portalProps.size() == 0) {
                portalProps = Props.getPropertiesFromFile(PORTAL_PROPS_FILE);
            }

            servletContext = getServletContext();
            if (servletContext.getMinorVersion() >= 5) {
                portalContext = (String) ReflectionUtils.invoke(javax.servlet.ServletContext.class, servletContext, "getContextPath");
            } else {
                String pscRoot = PortalServicesComponent._getPortalHttpRoot();
                portalContext = (pscRoot != null) ? pscRoot : "/portal";
            }

            tempDir = (File) servletContext.getAttribute("javax.servlet.context.tempdir");
            webappDir = new File(servletContext.getRealPath(""));
            webappDirPath = webappDir.getCanonicalPath();
            PathUtils.setPathToken("%webapp.portal%", webappDirPath);
            PathUtils.setPathToken("%config.dir%", portalEnv.getConfigDir());

            numericVersion = VersionInfo.numericPortalVersion(Installation.getVersionOnly());

            MetricsUtils.initializeMetrics();

            MetaStoreFolder systemFolder = MetaStore.getDefaultMetaStore().getSystemFolder();
            MetaStoreDocument uidDoc = systemFolder.getDocument("My Pages MenuItem UIDs Document");
            if (uidDoc != null) {
                myPagesNavBlockID = uidDoc.getStringProperty("My Pages Root Menu UID Property");
            }

            // 7.2 and up
            if (numericVersion >= 7.2) {
                ComponentDeploymentManager cdm = ComponentDeploymentManager.getInstance();
                Method loadMappingsMethod = (Method) ComponentDeploymentManager.class.getDeclaredMethod("loadSupportedMappings", new Class[] { String.class });
                loadMappingsMethod.setAccessible(true);
                loadMappingsMethod.invoke(cdm, new Object[] { "com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove.MenuItemDeploymentManager" });
            }

            WSServerUtils.loadMethodCache(methodCache, PortalAdapter.class, Adapter.class);
            adminNode = ComponentDeploymentManager.getInstance().getDeploymentIdentifier().isAdmin();
            CacheManager.getInstance().getCache(PORTALBEAN_ARCHIVE_CACHE).clear();
            CacheManager.getInstance().getCache(PORTLET_TYPE_ASSET_CACHE).clear();

        } catch (Exception e) {
            error(e);
        }

    }

    private static MethodInfo processMultipart(HttpServletRequest req, File tmpDir) throws IOException {

        MethodInfo retval = new MethodInfo();

        MultipartRequest mpr = new MultipartRequest(req, tmpDir.getCanonicalPath(), Integer.MAX_VALUE, "UTF-8", MULTIPART_RENAME);

        String[] argTypes = mpr.getParameterValues("argTypes");
        if (argTypes != null && argTypes.length > 0) {
            retval.setParamTypes(Arrays.asList(argTypes));
        }

        String[] args = mpr.getParameterValues("args");
        if (args != null && args.length > 0) {
            retval.setParams(new LinkedList(Arrays.asList(args)));
        }

        retval.setMethodName(mpr.getParameter("method"));

        Enumeration e = mpr.getFileNames();
        while (e.hasMoreElements()) {
            retval.getFiles().add(mpr.getFile((String) e.nextElement()));
        }

        return retval;

    }

    private static void importBundle(File bundle, HttpServletResponse resp) {

        try {
            Importer.importComponentArchive(bundle);
            resp.setStatus(200);
        } catch (ArchiveNotSupportedException anse) {
            String msg = anse.getMessage();
            String sourceVersion = msg.substring(msg.lastIndexOf(" ") + 1);
            String targetVersion = Installation.getVersionOnly();
            resp.setStatus(HttpServletResponse.SC_CONFLICT);
            try {
                resp.getOutputStream().print(sourceVersion + "|" + targetVersion);
                resp.getOutputStream().flush();
            } catch (IOException ioe) {
                LOG.error(ioe);
            }
        } catch (Exception e) {
            LOG.error(e);
            resp.setStatus(500);
            try {
                resp.getOutputStream().print(e.getMessage());
                resp.getOutputStream().flush();
            } catch (IOException ioe) {
                LOG.error(ioe);
            }
        }

    }

    /**
     * Handle a POST request.
     *
     * @param req
     * @param resp
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        Object retval = WSServerUtils.processTicket(req, resp, longRunningRequests);

        if (retval == Boolean.TRUE) { // operation complete
            return;
        } else if (retval == Boolean.FALSE) { // go to processing operation
            MethodInfo mi = new MethodInfo();
            String methodName = req.getParameter("method");
            if (methodName == null) { // multipart
                mi = processMultipart(req, tempDir);
            } else {
                mi.setMethodName(methodName);

                String[] argTypes = req.getParameterValues("argTypes");
                if (argTypes != null && argTypes.length > 0) {
                    mi.setParamTypes(Arrays.asList(argTypes));
                }

                String[] args = req.getParameterValues("args");
                if (args != null && args.length > 0) {
                    mi.setParams(new LinkedList(Arrays.asList(args)));
                }
            }

            if (mi.getMethodName() == null) {
                // no method specified; must be import operation
                if (mi.getFiles().size() == 1) {
                    importBundle((File) mi.getFiles().get(0), resp);
                } else {
                    WSServerUtils.returnError("No web service method specified!", resp);
                }
                return;
            }

            setHttpRequest(req);
            setHttpResponse(resp);

            retval = WSServerUtils.processMethod(resp, mi, methodCache, longRunningRequests, this);

        }

        if (retval != null) {
            WSServerUtils.processResponse(req, resp, retval);
        }

    }

    public String getLogPage(int page, int pageSize) throws Exception {

        if (page < 1 || pageSize < 1) {
            warn("Invalid non-positive integer parameters for PortalSpyAdapter.getLogPage(). Returning empty string.");
            return "";
        }

        StringBuffer buf = new StringBuffer(80 * pageSize);

        debug("------------------GETTING LOG----------------");
        int size = logInterface.getSize();
        int offset = size - (page * pageSize);
        int linesRead;
        if (offset >= 0) {
            linesRead = Log.getLogFileContents(offset, pageSize, buf);
            debug(linesRead + " log lines read.");
        } else if (pageSize + offset > 0) {
            linesRead = Log.getLogFileContents(0, pageSize + offset, buf);
            debug(linesRead + " log lines read.");
        }
        debug("------------------GOT LOG----------------");

        return buf.toString();
    }

    public int getLogLevel() throws Exception {
        LogConfiguration logConfig = LogConfiguration.getInstance();
        return logConfig.getLevel(logConfig.getDefaultSubsystem());
    }

    public void setLogLevel(int level) throws Exception {
        LogConfiguration logConfig = LogConfiguration.getInstance();
        logConfig.setLevel(level, "com.epicentric");
        logConfig.setLevel(level, "com.vignette");
        logConfig.setLevel(level, "com.lannobex");
        logConfig.rolloverLog();
    }

    public Map getConfigInfo() throws Exception {

        Map configInfo = new HashMap();

        // Portal config properties files
        Map configFiles = new HashMap();

        File configDir = portalEnv.getConfigDir();
        boolean adminNode = ComponentDeploymentManager.getInstance().getDeploymentIdentifier().isAdmin();
        FilenameFilter xmlFilter = new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");

            }

        };

        File[] files = configDir.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                debug("filtering filename " + name);
                return (name.endsWith(".xml") || name.endsWith(".properties") || name.equals("properties.txt"));
            }

        });

        for (int i = 0; i < files.length; i++) {
            String path = files[i].getAbsolutePath();
            debug("config path: " + path);

            long length = files[i].length();
            long lastModified = files[i].lastModified();
            boolean readOnly = (!adminNode || !files[i].canWrite());
            long checksum = WSServerUtils.getChecksum(files[i].getPath(), servletContext, this);

            FileInfo fi = new FileInfo(PathUtils.realToVirtualPath(path, "%config.dir%"), length, lastModified, readOnly, checksum);
            configFiles.put(path, fi);
        }

        configInfo.put("Portal Configuration", configFiles);

        // PortalBean definitions (XML and PBD files)
        Map pbdFiles = new HashMap();
        File pbdDir = new File(webappDirPath + PBD_PATH);
        debug("pbdDir: " + pbdDir);

        if (pbdDir.exists()) {
            debug("exists");
            files = pbdDir.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    return (name.endsWith(".pbd") || name.endsWith(".xml"));
                }

            });

            for (int i = 0; i < files.length; i++) {
                String path = tokenizePath(files[i].getCanonicalPath());

                long length = files[i].length();
                long lastModified = files[i].lastModified();
                boolean readOnly = (!adminNode || !files[i].canWrite());
                long checksum = WSServerUtils.getChecksum(files[i].getPath(), servletContext, this);

                FileInfo fi = new FileInfo(path, length, lastModified, readOnly, checksum);
                pbdFiles.put(path, fi);
            }

        } else {
            warn("Could not locate PBD directory.");
        }

        configInfo.put("PortalBean Definitions", pbdFiles);

        return configInfo;
    }

    private List getTopLevelConfigCategories() {
        try {
            Class ccmClass = null;
            Object configConsoleManager = null;
            try {
                ccmClass = Class.forName("com.vignette.portal.config.ConfigConsoleManager");
                configConsoleManager = ccmClass.newInstance();
            } catch (ClassNotFoundException cnfe) {
                ccmClass = null;
                configConsoleManager = null;
            }

            if (configConsoleManager != null) {
                String[] topCats = (String[]) ReflectionUtils.invoke(ccmClass, configConsoleManager, "getTopLevelCategoryNames");
                if (topCats != null && topCats.length > 0) {
                    List topLevelConfigCategories = new ArrayList(topCats.length);
                    addConfigPropertyCategories(ccmClass, configConsoleManager, topCats, topLevelConfigCategories);
                    return topLevelConfigCategories;
                } else {
                    return new ArrayList();
                }
            } else {
                return new ArrayList();
            }
        } catch (Exception e) {
            error(e);
            return new ArrayList();
        }
    }

    private void addConfigPropertyCategories(Class ccmClass, Object configConsoleManager, String[] categoryNames, List parent)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, IOException {

        // sort all UID lists as we go
        Arrays.sort(categoryNames);

        Class[] configCategoryParamTypes = new Class[] { String.class };
        Object[] configCategoryParams = new Object[1];
        for (int i = 0; i < categoryNames.length; i++) {

            configCategoryParams[0] = categoryNames[i];
            Object configCategory = ReflectionUtils.invoke(ccmClass, configConsoleManager, "getConfigCategory", configCategoryParamTypes, configCategoryParams);

            // get category data
            Class configCategoryClass = Class.forName("com.vignette.portal.config.ConfigCategory");
            String catName = (String) ReflectionUtils.invoke(configCategoryClass, configCategory, "getCategoryName");
            String catDisplayName = (String) ReflectionUtils.invoke(configCategoryClass, configCategory, "getDisplayName");
            Boolean catEditable = (Boolean) ReflectionUtils.invoke(configCategoryClass, configCategory, "isEditable");
            Boolean catDeleteable = (Boolean) ReflectionUtils.invoke(configCategoryClass, configCategory, "isDeleteable");

            // get category's properties
            List configProperties = (List) ReflectionUtils.invoke(ccmClass, configConsoleManager, "getConfigPropertiesForACategory", configCategoryParamTypes, configCategoryParams);
            PropSetFileInfo propertiesSetFI = new PropSetFileInfo(catName, catDisplayName);
            propertiesSetFI.setReadOnly(true);

            String[] subCategories = (String[]) ReflectionUtils.invoke(configCategoryClass, configCategory, "getChildCategory");
            if (subCategories != null && subCategories.length > 0) {
                AssetInfo categoryFolder = new AssetInfo();
                categoryFolder.setType("folder");
                categoryFolder.setTitle(catDisplayName);
                addConfigPropertyCategories(ccmClass, configConsoleManager, subCategories, categoryFolder.getChildren());
                if (configProperties.size() > 0) {
                    categoryFolder.addChild(propertiesSetFI);
                }
                parent.add(categoryFolder);
            } else {
                if (configProperties.size() > 0) {
                    parent.add(propertiesSetFI);
                }
            }

        }

    }

    public String getPropertiesSetAsText(String categoryName) throws Exception {

        Class[] configCategoryParamTypes = new Class[] { String.class };
        Object[] configCategoryParams = new Object[1];
        configCategoryParams[0] = categoryName;

        // get all props from config console manager
        StringBuilder buf = new StringBuilder();
        Class ccmClass = null;
        Object configConsoleManager = null;
        try {
            ccmClass = Class.forName("com.vignette.portal.config.ConfigConsoleManager");
            configConsoleManager = ccmClass.newInstance();
            if (configConsoleManager != null) {

                List configProperties = (List) ReflectionUtils.invoke(ccmClass, configConsoleManager, "getConfigPropertiesForACategory", configCategoryParamTypes, configCategoryParams);
                Set excludes = new HashSet();
                excludes.add("ValidSetOfValues");
                Map propertiesMap = new TreeMap();

                if (configProperties != null && configProperties.size() > 0) {

                    Iterator propsIterator = configProperties.iterator();
                    while (propsIterator.hasNext()) {

                        Object configProperty = propsIterator.next();
                        Class configPropertyClass = Class.forName("com.vignette.portal.config.ConfigProperty");
                        String propertyName = (String) ReflectionUtils.invoke(configPropertyClass, configProperty, "getPropertyName");

                        if (propertyName != null) {
                            // build prop data
                            Map props = ReflectionUtils.propsFromFields(configPropertyClass, // class
                                    configProperty, // obj
                                    propertyName, // prop name to prefix with
                                    excludes); // props to exclude

                            // lowercase this datatype so we can check it
                            String dataType = (String) props.get(propertyName + ".DataType");
                            if (dataType != null) {
                                props.put(propertyName + ".DataType", dataType.toLowerCase());
                            }
                            propertiesMap.put(propertyName, props);
                        }
                    }

                    // concatenate the properties into a single string
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Iterator propsIterator1 = propertiesMap.keySet().iterator();
                    while (propsIterator1.hasNext()) {
                        String propertyName = (String) propsIterator1.next();
                        Map props = (Map) propertiesMap.get(propertyName);
                        PropertiesSetUtils.storeAsProperties(baos, props, "Property " + propertyName);
                        if (propsIterator1.hasNext()) {
                            baos.write('\n'); // add a newline
                        }
                    }
                    baos.close();
                    buf.append(new String(baos.toByteArray(), "UTF-8"));

                }

            }

        } catch (ClassNotFoundException cnfe) {
            error(cnfe);
        }

        return buf.toString();

    }

    public void setPropertiesSetFromText(String categoryName, String propertiesTxt) throws Exception {

        Class[] paramTypes = new Class[] { String.class };
        Object[] paramValues = new Object[1];
        paramValues[0] = categoryName;

        // get props from string input
        Properties properties = new Properties();
        ByteArrayInputStream bais = new ByteArrayInputStream(propertiesTxt.getBytes("UTF-8"));
        properties.load(bais);

        Class ccmClass = null;
        Object configConsoleManager = null;
        try {
            ccmClass = Class.forName("com.vignette.portal.config.ConfigConsoleManager");
            configConsoleManager = ccmClass.newInstance();
            if (configConsoleManager != null) {

                List configProperties = (List) ReflectionUtils.invoke(ccmClass, configConsoleManager, "getConfigPropertiesForACategory", paramTypes, paramValues);

                if (configProperties != null && configProperties.size() > 0) {
                    // set changed values
                    Iterator propsIterator = configProperties.iterator();
                    while (propsIterator.hasNext()) {

                        Object configProperty = propsIterator.next();
                        Class configPropertyClass = Class.forName("com.vignette.portal.config.ConfigProperty");
                        String propertyName = (String) ReflectionUtils.invoke(configPropertyClass, configProperty, "getPropertyName");

                        // update props if needed
                        String newValue = properties.getProperty(propertyName + '.' + "Value");
                        String oldValue = (String) ReflectionUtils.invoke(configPropertyClass, configProperty, "getValue");
                        Boolean isEditable = (Boolean) ReflectionUtils.invoke(configPropertyClass, configProperty, "isEditable");
                        if (oldValue != null && !oldValue.equals(newValue) && (isEditable != null && isEditable.booleanValue())) {
                            paramValues[0] = newValue;
                            ReflectionUtils.invoke(configPropertyClass, configProperty, "setValue", paramTypes, paramValues);
                            paramTypes[0] = configPropertyClass;
                            paramValues[0] = configProperty;
                            ReflectionUtils.invoke(ccmClass, configConsoleManager, "setConfigProperty", paramTypes, paramValues);
                        }
                    }
                }

            }

        } catch (ClassNotFoundException cnfe) {
            error(cnfe);
        }

    }

    public void updateAdapter(File update, String version) throws Exception {
        updateAdapter(update, version, false);
    }

    public void updateAdapter(File update, String version, boolean fullUpdate) throws Exception {

        if (fullUpdate && !servletContext.getServerInfo().contains("WebSphere")) {

            // untouched component archive
            Importer.importComponentArchive(update);

        } else {

            // decomposed component archive
            ZipFile zf = new ZipFile(update);
            Enumeration e = zf.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                String entryName = entry.getName();
                debug("entryName: " + entryName);

                if (entryName.endsWith("component.xml")) {
                    try {
                        debug("found component.xml, unpacking");

                        // extract the descriptor detail from the xml-encoded component.xml
                        byte[] bytes = DeploymentUtils.getByteArrayFromInputStream(zf.getInputStream(entry));
                        String componentXML = Entities.entityDecode(new String(bytes, "UTF-8"));
                        Document doc = DOMUtils.getXMLDocumentFromText(componentXML);
                        Element docElem = doc.getDocumentElement();
                        NodeList detlist = docElem.getElementsByTagName("epideploy:detail");

                        Element detail = (Element) detlist.item(0);
                        detail = DOMUtils.getFirstChildElement(detail);
                        componentXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + DOMUtils.saveToString(detail);

                        // update descriptor xml in MetaStore and CDM
                        ComponentDeploymentManager cdm = ComponentDeploymentManager.getInstance();
                        DescriptorID did = new DescriptorID("Admin Component", "c_portalspyadapter");
                        SQLComponentArchive archive = (SQLComponentArchive) cdm.getMatchingComponentArchives(did).get(0);
                        ComponentDescriptor cd = archive.getDescriptor();
                        cd.setSpecialistConfiguration(componentXML);
                        archive.save();

                        MetaStoreFolder folder = MetaStore.getDefaultMetaStore().getFolder("/system/adminconsole/components/config/", false);
                        MetaStoreDocument document = folder.getDocument("c_portalspyadapter", false);
                        document.setContents(componentXML);
                        String[] ver = version.split("\\.");
                        document.setIntegerProperty("version_major", Integer.parseInt(ver[0]));
                        document.setIntegerProperty("version_minor", Integer.parseInt(ver[1]));

                        // config component in memory
                        ComponentImpl comp = ComponentRegistry.getInstance().getComponent("c_portalspyadapter");
                        Method setDisplays = ComponentImpl.class.getDeclaredMethod("setDisplays", new Class[] { Map.class });
                        Method setDisplayHelpers = ComponentImpl.class.getDeclaredMethod("setDisplayHelpers", new Class[] { Map.class });
                        Method setDisplayStates = ComponentImpl.class.getDeclaredMethod("setDisplayStates", new Class[] { Map.class });
                        Method setActions = ComponentImpl.class.getDeclaredMethod("setActions", new Class[] { Map.class });
                        setDisplays.setAccessible(true);
                        setDisplayHelpers.setAccessible(true);
                        setDisplayStates.setAccessible(true);
                        setActions.setAccessible(true);
                        setDisplays.invoke(comp, new Object[] { Collections.singletonMap("d_portalspy", PSADisplay.class.getName()) });
                        setDisplayHelpers.invoke(comp, new Object[] { Collections.singletonMap("d_portalspy", PSADisplayHelper.class.getName()) });
                        setDisplayStates.invoke(comp, new Object[] { Collections.singletonMap("d_portalspy", PSADisplayState.class.getName()) });
                        setActions.invoke(comp, new Object[] { Collections.singletonMap("a_portalspyadapter", PSARemoveAction.class.getName()) });
                        AdminRequestImpl ari = new AdminRequestImpl(getHttpRequest());
                        DisplayStateManager.getInstance().clearDisplayStates(ari);

                        debug("got here 10");
                    } catch (Exception componentEx) {
                        warn(componentEx);
                    }
                } else if (!entryName.startsWith("META-INF")) {

                    File f = new File(webappDirPath + "/" + entryName);
                    if (entry.isDirectory() && !f.exists()) {
                        f.mkdirs();
                    } else if (!entry.isDirectory()) {

                        if (entryName.startsWith("WEB-INF/i18n")) {
                            FileUtils.streamToFile(zf.getInputStream(entry), f);
                            PropertyResourceImporter pri = new PropertyResourceImporter(f);
                            try {
                                pri.importResource();
                                f.delete(); // temp file
                            } catch (Exception i18nEx) {
                                error("Error importing i18n bundle " + entryName, i18nEx);
                            }
                        } else if (!f.exists() || !entryName.endsWith(".class")) {
                            // existing class files are not overwritten
                            FileUtils.streamToFile(zf.getInputStream(entry), f);
                        }
                    }
                }
            }

            // update config version
            if (!fullUpdate) {
                double dVer = new Double(version);
                VersionInfo.setAdapterVersion(dVer);
            }

        }

    }

    public String getTextFile(String path) throws Exception {

        String retval = null;
        path = PathUtils.virtualToRealPath(path);

        if (path.startsWith("jndi:")) {
            String contextPath = path.substring(path.indexOf("/", 6));
            String basePath = contextPath.substring(contextPath.indexOf("/", 1));
            ServletContext context = servletContext.getContext(contextPath);
            if (context == null) {
                throw new IOException("Could not locate JNDI resource: " + basePath);
            } else {
                retval = FileUtils.streamToString(context.getResourceAsStream(basePath));
            }
        } else if (path.startsWith("file:")) {
            URL resource = new URL(path);
            InputStream is = resource.openStream();
            retval = FileUtils.streamToString(is);
        } else {
            retval = FileUtils.textFileToString(path);
        }

        return retval;

    }

    public void setTextFile(String path, String contents) throws Exception {

        File tmpfile = File.createTempFile("siterise", null);
        FileUtils.streamToTextFile(new ByteArrayInputStream(contents.getBytes("UTF-8")), tmpfile);
        setFile(path, tmpfile);
        tmpfile.deleteOnExit();

    }

    public int echoInt(int val) throws Exception {
        Thread.sleep((int) (Math.random() * 5000));
        return val;
    }

    public List echoList(int val) throws Exception {
        return Collections.singletonList(new Integer(val));
    }

    public void setFile(String path, File file) throws Exception {

        debug("Attempting to write file path " + path + " with file " + file + " of size " + file.length());
        String realPath = PathUtils.virtualToRealPath(path);

        String templatePath = servletContext.getRealPath("") + File.separator + TemplateUtils.getTemplatesDefaultRelativePath();
        templatePath = new File(templatePath).getCanonicalPath();

        debug("templatePath: " + templatePath);
        debug("path: " + realPath);
        if (realPath.startsWith(templatePath)) { // template or style file

            String subPath = realPath.substring(templatePath.length() + 1);
            int first = subPath.indexOf(File.separatorChar);
            int last = subPath.indexOf(File.separatorChar, first + 1);
            String templateid = subPath.substring(0, first);
            String styleid = null;
            String filename = null;
            if (last != -1) {
                styleid = subPath.substring(first + 1, last);
                filename = subPath.substring(last + 1);
            } else {
                filename = subPath.substring(first + 1);
            }

            debug("filename: " + filename);
            debug("styleid: " + styleid);
            debug("templateid: " + templateid);

            // some extra validation to make sure the dir structure is valid
            Template template = TemplateManager.getInstance().getTemplateByID(templateid);
            if (template == null) {
                Exception e = new Exception("Template " + templateid + " not found.");
                error(e);
                throw e;
            } else {
                Style style = null;
                if (styleid != null) {
                    style = template.getStyleByID(styleid);
                    if (style == null) {
                        Exception e = new Exception("Style " + styleid + " not found.");
                        error(e);
                        throw e;
                    }
                    debug("style primary filename: " + style.getPrimaryFilename());
                }

                File namedFile = new File(tempDir, filename);
                if (namedFile.exists()) {
                    File uniqueDir = new File(tempDir, UniqueIDFactory.makeUID());
                    if (!uniqueDir.mkdir()) {

                        error("Could not create unique temp directory. Aborting.");
                        return;
                    }
                    namedFile = new File(uniqueDir, filename);
                }
                FileUtils.copyFile(file.getCanonicalPath(), namedFile.getCanonicalPath());

                if (style == null) {
                    TemplateArchiveUtils.addFileAssetToTemplateArchive(templateid, namedFile);
                } else if (filename.equals(style.getPrimaryFilename())) {
                    TemplateArchiveUtils.addPrimaryFileToStyleArchive(templateid, styleid, namedFile, false);
                } else {
                    List styleFileList = new ArrayList(1);
                    styleFileList.add(namedFile);
                    TemplateArchiveUtils.addFileAssetListToStyleArchive(templateid, styleid, styleFileList);
                }

                namedFile.delete();
            }

        } else if (path.startsWith("%pbd.")) { // PBD file

            String archiveID = PathUtils.extractTokenID(path);
            debug("PBD file. Archive ID: " + archiveID);

            SQLComponentArchive archive = null;

            try {
                archive = new SQLComponentArchive(archiveID);
            } catch (Exception e) {
                error(e);
            }

            if (archive != null) {

                PortalBeanDeploymentConfiguration pbdDeployConfig = (PortalBeanDeploymentConfiguration) archive.getDescriptor().getSpecialistConfiguration();
                String offset = pbdDeployConfig.getWebDeploymentOffset();
                String name = path.substring(path.indexOf(offset) + offset.length() + 1);

                AbstractComponentResource resource = archive.getComponentResource(name, 3);
                if (resource != null) {
                    try {
                        resource.setContentAsStream(new FileInputStream(file));
                        resource.setAction(0);
                        resource.save();

                        ComponentDeploymentManager manager = ComponentDeploymentManager.getInstance();
                        ComponentManagementServiceProvider provider = manager.getServiceProviderForType(archive.getType());
                        DeploymentContext context = provider.getDeploymentContext(archive);
                        resource.deploy(context);

                    } catch (Exception e) {
                        error(e);
                    }
                }

            }

        } else {

            File target = new File(realPath);
            debug("Attempting write to file " + target + " at path " + realPath);
            if (target.exists()) {
                debug("File exists. Writable: " + target.canWrite());
            } else {
                debug("Target file doesn't exist yet.");
            }
            FileUtils.copyFile(file.getCanonicalPath(), target.getCanonicalPath());

        }

    }

    public InputStream getFileStream(String filepath) throws Exception {

        InputStream stream = null;
        File f = getFile(filepath);
        if (f != null) {
            stream = new FileInputStream(f);
        }
        return stream;

    }

    public File getFile(String filepath) throws Exception {
        return WSServerUtils.getFile(filepath, servletContext, this);
    }

    private String getRequestInfo(HttpServletRequest req) {

        StringBuffer sb = new StringBuffer("");
        HttpSession session = req.getSession();

        sb.append("Request headers:\n");
        Enumeration e = req.getHeaderNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            sb.append("\t").append(name + ": ").append(req.getHeader(name)).append("\n");
        }

        sb.append("Request attributes:\n");
        Enumeration attributeNames = req.getAttributeNames();
        while (attributeNames.hasMoreElements()) {
            String name = (String) attributeNames.nextElement();
            sb.append("\t").append(name + ": ").append(req.getAttribute(name)).append("\n");
        }

        sb.append("Session attributes:\n");
        Enumeration sessionAttributeNames = session.getAttributeNames();
        while (sessionAttributeNames.hasMoreElements()) {
            String name = (String) sessionAttributeNames.nextElement();
            sb.append("\t").append(name + ": ").append(session.getAttribute(name)).append("\n");
        }

        sb.append("Cookies:\n");
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                sb.append("\t").append(cookies[i].getName()).append(": ").append(cookies[i].getValue()).append("\n");
            }
        }

        return sb.toString();
    }

    private String getDiagInfo() throws Exception {

        StringBuffer sb = new StringBuffer("");
        HttpServletRequest req = getHttpRequest();
        HttpServletResponse resp = getHttpResponse();
        if (req != null && resp != null) {
            sb.append("\nPre-InitSession request info:\n");
            sb.append(getRequestInfo(req));

            InitUtils.initSession(req, resp);
            sb.append("Post-InitSession request info:\n");
            sb.append(getRequestInfo(req));

            User user = AuthorizationCheck.getCurrentUser(req, resp);
            if (user != null) {
                sb.append("User: \n\t").append(EntityUtils.getLogName(user)).append("\n");
            }
            sb.append("Post-getCurrentUser request info:\n");
            sb.append(getRequestInfo(req));
        }

        StringWriter sw = new StringWriter();
        Throwable t = new Throwable();
        t.printStackTrace(new PrintWriter(sw));
        sb.append("Stack trace:\n\t").append(sw.toString());

        return sb.toString();
    }

    public String diag(String methodName) throws Exception {

        if (methodName.equals("getDiagInfo")) {
            return getDiagInfo();
        } else if (methodName.endsWith("WithInitSession")) {
            InitUtils.initSession(getHttpRequest(), getHttpResponse());
            methodName = methodName.substring(0, methodName.length() - 15);
        }

        Method m = this.getClass().getDeclaredMethod(methodName);
        StringBuffer response = new StringBuffer("");

        try {
            Object o = m.invoke(this);
            String cn = o.getClass().getName();
            if (o instanceof Collection) {
                response.append(methodName).append(" returned ").append(cn).append(" of size ").append(((Collection) o).size());
            } else if (o instanceof Map) {
                response.append(methodName).append(" returned ").append(cn).append(" of size ").append(((Map) o).size());
            } else {
                response.append(methodName).append(" returned ").append(cn);
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            response.append(methodName).append(" returned error - \n").append(sw.toString());
        }

        return response.toString();

    }

    public void resetCache() throws Exception {
        CacheManager.getInstance().getCache(PORTALBEAN_ARCHIVE_CACHE).clear();
        CacheManager.getInstance().getCache(PORTLET_TYPE_ASSET_CACHE).clear();
        CacheManager.getInstance().getCache("metricsReports").clear();
    }

    public FileInfo getFileInfo(String path) throws Exception {
        File file = new File(PathUtils.virtualToRealPath(path));
        if (!file.exists()) {
            throw new FileNotFoundException(path + " not found.");
        }

        long checksum = WSServerUtils.getChecksum(file.getPath(), servletContext, this);
        return new FileInfo(path, file.length(), file.lastModified(), !file.canWrite(), checksum);
    }

    private String tokenizePath(String canonicalPath) {
        String retval = canonicalPath;
        if (canonicalPath.startsWith(webappDirPath)) {
            retval = "%webapp.portal%" + canonicalPath.substring(webappDirPath.length());
        }
        return retval;
    }

    public InputStream export(UniquelyIdentifiable[] uids) throws LongRunningRequestException {
        throw new LongRunningRequestException(new ExportRequest(uids));
    }

    private static String uniqify(String name) {
        int strlen = name.length();
        String retval = name;

        int charnum = -1;
        try {
            charnum = Integer.parseInt(name.substring(strlen - 1, strlen));
        } catch (NumberFormatException nfe) { /* no op */
        }

        if (charnum > -1) { // last digit is a number, so add 1 to it
            retval = name.substring(0, strlen - 1) + ++charnum;
        } else {
            retval += "2"; // ends with a character, so add a '2'
        }

        return retval;
    }

    public AssetInfo duplicate(String uid) throws Exception {

        AssetInfo retval = new AssetInfo();
        UIDRegistry uidReg = com.epicentric.uid.UIDRegistry.getInstance();
        com.epicentric.uid.UniquelyIdentifiable source = uidReg.getObjectFromUID(uid);
        ComponentDeploymentManager cdm = ComponentDeploymentManager.getInstance();

        debug("UID type to duplicate: " + source.getUIDType());

        if (source instanceof StandardPortletType) {
            StandardPortletType portletType = (StandardPortletType) source;
            if ("PORTALBEAN".equals(portletType.getPortletServiceProvider().getName())) {
                AbstractComponentArchive archive = getPortalBeanArchive(portletType);
                if (archive != null) {
                    DescriptorID did = archive.getDescriptor().getDescriptorID();
                    List archives = cdm.getMatchingComponentArchives(did);
                    if (archives != null && archives.size() == 1) {
                        archive = (AbstractComponentArchive) archives.get(0);
                        File tempCar = File.createTempFile("siterise", null);
                        archive.export(tempCar);

                        JarFile jar = new JarFile(tempCar);

                        Document compXMLEntry = null;
                        Document pbdEntry = null;

                        Enumeration e = jar.entries();
                        while (e.hasMoreElements()) {
                            JarEntry entry = (JarEntry) e.nextElement();
                            String name = entry.getName();
                            debug(name);
                            if (name.equals("component.xml")) {
                                compXMLEntry = DOMUtils.getXMLDocumentFromStream(jar.getInputStream(entry));
                            } else if (name.endsWith(".pbd")) {
                                pbdEntry = DOMUtils.getXMLDocumentFromStream(jar.getInputStream(entry));
                            }
                        }

                        Node top = compXMLEntry.getFirstChild();
                        String componentID = DOMUtils.getAttribute(top, "component-id");
                        String componentTitle = DOMUtils.getAttribute(top, "title");
                        String descriptorID = DOMUtils.getAttribute(top, PB_DESCRIPTOR_ID);
                        String localeKey = DOMUtils.getAttribute(top, PB_LOCALE_KEY);
                        String webDeployPath = DOMUtils.getAttribute(top, PB_WEB_DEPLOYMENT_PATH);

                        componentID = uniqify(componentID);
                        componentTitle = uniqify(componentTitle);
                        descriptorID = uniqify(descriptorID);
                        webDeployPath = uniqify(webDeployPath);
                        localeKey = UniqueIDFactory.makeUID();

                        debug("COMP.XML: \n" + DOMUtils.saveToString(compXMLEntry.getDocumentElement()));
                        debug("PBD: \n" + DOMUtils.saveToString(pbdEntry.getDocumentElement()));

                        tempCar.delete();
                    }
                }
            }
        } else {
            String type = (source != null) ? source.getUIDType() : "unknown";
            throw new DuplicationNotSupportedException("Duplication not supported for " + type + " types");
        }

        return retval;

    }

    /**
     * Returns the full metrics report.
     *
     * @return metrics report
     * @throws LongRunningRequestException
     */
    public String getMetricsReport() throws Exception {
        return getMetricsReportSince(null);
    }

    public String getMetricsReportSince(Date since) throws LongRunningRequestException {
        throw new LongRunningRequestException(new MetricsRequest(since));
    }

    /**
     * Enables or disables metrics.
     *
     * @param enabled
     * @throws java.lang.Exception
     */
    public void setMetricsEnabled(boolean enabled) throws Exception {

        MetricsAgent ma = MetricsAgent.getInstance();
        if (ma.isMetricsEnabled() != enabled) {

            if (!enabled) {
                persistMetrics();

                SessionManager sm = SessionManager.getInstance();
                Field scheduler = SessionManager.class.getDeclaredField("scheduler");
                scheduler.setAccessible(true);
                TaskScheduler ts = (TaskScheduler) scheduler.get(sm);
                ts.stop();
                scheduler.set(sm, null);
                Field smInstance = SessionManager.class.getDeclaredField("instance");
                smInstance.setAccessible(true);
                smInstance.set(sm, null);
            }

            Field f = MetricsAgent.class.getDeclaredField("metrics_enabled");
            f.setAccessible(true);
            f.setBoolean(ma, enabled);
            ma.setMetricsAvailability(enabled); // loads/unloads other interfaces

            if (portalProps.containsKey("metrics.enabled")) {
                boolean propValue = new Boolean(portalProps.getProperty("metrics.enabled")).booleanValue();
                if (enabled != propValue) {
                    String newval = new Boolean(enabled).toString();
                    portalProps.setProperty("metrics.enabled", newval);
                    setPortalProperty("metrics.enabled", newval);
                }
            }

        }

    }

    /**
     * Alters the metrics persistence interval and threshold. May be changed freely, even if metrics are disabled.
     *
     * @param interval	time interval in secs to log metrics
     * @param threshold	threshold value (number of recorded events) that will trigger an event log
     */
    public void setMetricsPersistence(int interval, int threshold) throws Exception {

        String intVal = Integer.toString(interval);
        setPortalProperty("metrics.log.timeinterval", intVal);
        String threshVal = Integer.toString(threshold);
        setPortalProperty("metrics.log.threshold", threshVal);

        MetricsAgent ma = MetricsAgent.getInstance();
        if (ma.isMetricsEnabled()) {

            try {
                persistMetrics();
            } catch (Exception e) {
                warn(e);
            }

            portalProps.setProperty("metrics.log.timeinterval", intVal);
            portalProps.setProperty("metrics.log.threshold", threshVal);

            Method m = MetricsAgent.class.getDeclaredMethod("unload");
            m.setAccessible(true);
            m.invoke(ma);

            m = MetricsAgent.class.getDeclaredMethod("load");
            m.setAccessible(true);
            m.invoke(ma);

        } else {
            warn("Metrics disabled. Metrics persistence settings will be applied on portal restart.");
        }

    }

    private void persistMetrics() throws Exception {

        MetricsAgent ma = MetricsAgent.getInstance();
        Field persister = MetricsAgent.class.getDeclaredField("dataPersister");
        persister.setAccessible(true);
        DataPersister dp = (DataPersister) persister.get(ma);
        Method persist = DataPersister.class.getDeclaredMethod("persist");
        persist.setAccessible(true);
        persist.invoke(dp);

    }

    public void setPortalProperty(String name, String value) throws Exception {
        String lineSep = System.getProperty("line.separator");
        StringBuffer buf = new StringBuffer();
        boolean replaced = false;

        BufferedReader reader = new BufferedReader(new FileReader(PORTAL_PROPS_FILE));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith(name)) {
                Matcher m = PROPS_SCAN.matcher(line);
                if (m.matches() && m.group(1).equals(name)) {
                    // the value group runs to the end of the line
                    line = line.substring(0, m.start(2)) + value;
                    replaced = true;
                }
            }
            buf.append(line).append(lineSep);
        }
        reader.close();

        if (!replaced) { // add it to the end
            buf.append(name).append("=").append(value).append(lineSep);
        }

        // save back to file
        setTextFile(PORTAL_PROPS_FILE.getCanonicalPath(), buf.toString());
    }

    public Map getServerInfo() {
        Map mapOfMaps = new HashMap();

        debug("Getting installation info");
        mapOfMaps.put("installation", getInstallationInfo());
        debug("Getting memory info");
        mapOfMaps.put("memory", getMemoryInfo());
        debug("Getting props info");
        mapOfMaps.put("props", portalProps);
        debug("Getting system info");
        mapOfMaps.put("system", getSystemProperties());
        return mapOfMaps;
    }

    private List getSiteAssets() throws Exception {
        List siteList = new ArrayList();
        Collection c = SiteManager.getInstance().getAllSites();
        Iterator i = c.iterator();
        while (i.hasNext()) {
            Site site = (Site) i.next();
            siteList.add(getSiteAsset(site));
        }
        return siteList;
    }

    private AssetInfo getSiteAsset(Site site) throws Exception {
        AssetInfo pai = new AssetInfo();
        pai.setUID(site.getUID());
        pai.setType(site.getUIDType());
        pai.setTitle(site.getTitle());
        pai.setDesc(site.getDescription());
        pai.setExportable(true);
        return pai;
    }

    public List getWebappInfo() throws Exception {

        Set webappTree = new TreeSet();

        // build top-level folders and other data structures
        AssetInfo portalFolder = new AssetInfo();
        portalFolder.setType("webapp");
        portalFolder.setTitle("Portal");

        AssetInfo dpmFolder = new AssetInfo();
        dpmFolder.setType("webapp");
        dpmFolder.setTitle("DPM");

        for (Map.Entry<String, List<String>> webapps : WEBAPPS.entrySet()) {
            String folderName = webapps.getKey();
            AssetInfo topFolder;
            if ("DPM".equals(folderName)) {
                topFolder = dpmFolder;
            } else if ("Portal".equals(folderName)) {
                topFolder = portalFolder;
            } else {
                topFolder = new AssetInfo();
                topFolder.setType("webapp");
                topFolder.setTitle(folderName);
            }

            for (String contextName : webapps.getValue()) {
                String contextPath = '/' + contextName;
                ServletContext context = servletContext.getContext(contextPath);
                if (context != null) {
                    String cp = (String) ReflectionUtils.invoke(javax.servlet.ServletContext.class, context, "getContextPath");
                    if (contextPath.equals(cp)) {
                        AssetInfo pai = new AssetInfo();
                        pai.setType("folder");
                        pai.setTitle(contextName);
                        topFolder.addChild(pai);
                        webappTree.add(topFolder);
                    }
                }
            }
        }

        Set dpmOverrideWebapps = new TreeSet();
        Set jsrWebapps = new TreeSet();

        // Find webapps referenced by DPM region bean overrides, and contexts of JSR portlets,
        // that are not already among the known webapps.
        List allPortlets = new ArrayList();
        try {
            allPortlets = PortletManager.getInstance().getPortletList(null, true, null, Integer.MAX_VALUE).nextPage();
        } catch (NoSuchElementException no) {
            // not an error; nothing to do there.
        } catch (Exception e) {
            warn(e.getMessage());
        }

        Iterator i = allPortlets.iterator();
        while (i.hasNext()) {
            StandardPortlet portlet = (StandardPortlet) i.next();
            PortalBean bean = null;
            try {
                bean = PortalBeanRegistry.getInstance().getPortalBeanFromPortlet(portlet);
            } catch (PortletResourceNotFoundException nf) {
                // expected for portlets that are not PortalBeans
            }

            if (bean != null) {

                if ("com.vignette.ext.templating.portlets.RegionBean".equals(bean.getClass().getName())) {

                    Class clazz = Class.forName("com.vignette.ext.templating.portlets.RegionBean");

                    // check if XSL override exists and if so what webapp it refers to
                    String xslOverride = (String) runGetter(clazz, bean, "getXslOverrideUri");
                    if (xslOverride != null && xslOverride.length() > 1) {
                        int firstpathidx = xslOverride.substring(1).indexOf("/");
                        if (firstpathidx < 1) {
                            warn("Invalid DPM XSL override path: " + xslOverride + " for portlet " + bean.getTitle());
                        } else {
                            String ctxName = xslOverride.substring(1, firstpathidx + 1);
                            List<String> dpmWebapps = WEBAPPS.get("DPM");
                            if (!dpmWebapps.contains(ctxName)) {
                                dpmOverrideWebapps.add(ctxName);
                            }
                        }
                    }

                    // check if JSP override exists and if so what webapp it refers to
                    String jspOverride = (String) runGetter(clazz, bean, "getJspOverrideUri");
                    if (jspOverride != null && jspOverride.length() > 1) {
                        int firstpathidx = jspOverride.substring(1).indexOf("/");
                        if (firstpathidx < 1) {
                            warn("Invalid DPM JSP override path: " + jspOverride + " for portlet " + bean.getTitle());
                        } else {
                            String ctxName = jspOverride.substring(1, firstpathidx + 1);
                            List<String> dpmWebapps = WEBAPPS.get("DPM");
                            if (!dpmWebapps.contains(ctxName)) {
                                dpmOverrideWebapps.add(ctxName);
                            }
                        }
                    }

                }

            } else {

                // JSR portlets: note the webapp context they live in
                if ("JSR".equals(portlet.getPortletType().getPortletServiceProvider().getName())) {
                    StandardPortletType portletType = (StandardPortletType) portlet.getPortletType();
                    JsrPortletTypeSpiImpl typeSPI = (JsrPortletTypeSpiImpl) portletType.getPortletTypeSpi();
                    JsrPortletApplicationSpiImpl jsrPortletAppSpi = JsrPortletApplicationSpiImpl.getJsrPortletApplicationByType(typeSPI);

                    String portletContext = jsrPortletAppSpi.getName();
                    debug("Found JSR portlet context: " + portletContext);

                    // make sure that this JSR portlet's context is not already represented in the WEBAPP tree.
                    boolean alreadyShowing = false;
                    for (List<String> webapps : WEBAPPS.values()) {
                        if (webapps.contains(portletContext)) {
                            alreadyShowing = true;
                            break;
                        }
                    }
                    if (!alreadyShowing) {
                        jsrWebapps.add(portletContext);
                    }
                }

            }

        }

        // now fill in the DPM static folder with all the DPM webapps not already accounted for
        if (dpmOverrideWebapps.size() > 0) {

            List dpmWebappPAI = new ArrayList(dpmOverrideWebapps.size());
            Iterator i1 = dpmOverrideWebapps.iterator();
            while (i1.hasNext()) {
                AssetInfo pai = new AssetInfo();
                pai.setType("folder");
                pai.setTitle((String) i1.next());
                dpmWebappPAI.add(pai);
            }

            if (dpmWebappPAI.size() > 1) {
                Collections.sort(dpmWebappPAI, new Comparator() {

                    public int compare(Object o1, Object o2) {

                        int retval = 0;
                        if ((o1 instanceof AssetInfo) && (o2 instanceof AssetInfo)) {
                            retval = ((AssetInfo) o1).getTitle().compareTo(((AssetInfo) o2).getTitle());
                        }
                        return retval;

                    }

                });
            }

            webappTree.add(dpmFolder);
            i = dpmWebappPAI.iterator();
            while (i.hasNext()) {
                dpmFolder.addChild(i.next());
            }

        }

        // now fill in the JSR webapps that are not already known
        if (jsrWebapps.size() > 0) {

            List jsrWebappPAI = new ArrayList(jsrWebapps.size());
            Iterator i1 = jsrWebapps.iterator();
            while (i1.hasNext()) {
                AssetInfo pai = new AssetInfo();
                pai.setType("folder");
                pai.setTitle((String) i1.next());
                jsrWebappPAI.add(pai);
            }

            if (jsrWebappPAI.size() > 1) {
                Collections.sort(jsrWebappPAI, new Comparator() {

                    public int compare(Object o1, Object o2) {

                        int retval = 0;
                        if ((o1 instanceof AssetInfo) && (o2 instanceof AssetInfo)) {
                            retval = ((AssetInfo) o1).getTitle().compareTo(((AssetInfo) o2).getTitle());
                        }
                        return retval;

                    }

                });
            }

            i = jsrWebappPAI.iterator();
            while (i.hasNext()) {
                portalFolder.addChild(i.next());
            }

        }

        AssetInfo pai = new AssetInfo();
        pai.setType("folder");
        pai.setTitle(portalContext.substring(1));
        portalFolder.addChild(pai);
        webappTree.add(portalFolder);

        return new ArrayList(webappTree);
    }

    public Map getAssetInfo() throws Exception {

        Map mapOfLists = new TreeMap(new ObjTypeComparator());
        if (SiteManager.getInstance().numberOfSites() > 0) {
            mapOfLists.put("Sites", new ArrayList(0));
        }
        if (PageManager.getInstance().getNumPages() > 0) {
            mapOfLists.put("Pages", new ArrayList(0));
        }
        mapOfLists.put("portlets", new ArrayList(0));
        mapOfLists.put("Grids", new ArrayList(0));
        mapOfLists.put("styles", new ArrayList(0));
        mapOfLists.put("secondary", new ArrayList(0)); // secondary pages, not styles per se
        List jspIncludeList = getStyleAssets("templatetype_standard_jsp_include");
        if (jspIncludeList.size() > 0) {
            mapOfLists.put("JSP Includes", new ArrayList(0));
        }
        if (ThemeManager.getInstance().getAllThemes().hasMoreElements()) {
            mapOfLists.put("Themes", new ArrayList(0));
        }

        PagedIterator pager;
        List pagerList = new ArrayList();

        pager = SegmentManager.getInstance().getList("sort_by_title", false, Collections.EMPTY_LIST, Integer.MAX_VALUE);
        if (pager.hasNextPage() && pager.nextPage().iterator().hasNext()) {
            mapOfLists.put("segments", new ArrayList(0));
        }

        // Call the Menu Manager once up top to check if there are any navblocks (minus anonymous MyPages)
        pager = MenuManager.getInstance().getList("sort_by_title", false, Collections.EMPTY_LIST, Integer.MAX_VALUE);
        if (pager.hasNextPage()) {
            Iterator i = pager.nextPage().iterator();
            while (i.hasNext()) {
                MenuItem mi = (MenuItem) i.next();
                if (!mi.getUID().equals(myPagesNavBlockID)) {
                    mapOfLists.put("navblocks", new ArrayList(0));
                    break;
                }
            }
        }

        mapOfLists.put("services", new ArrayList(0));

        // 8.0 and up
        if (numericVersion >= 8.0) {
            mapOfLists.put("ServerConfig", new ArrayList(0));
        }

        return mapOfLists;
    }

    public List getAssetInfoForType(String type) throws Exception {

        if ("Sites".equals(type)) {
            return getSiteAssets();
        } else if ("Pages".equals(type)) {
            return getPageAssets();
        } else if ("portlets".equals(type)) {
            return getPortletTypeAssets();
        } else if ("Grids".equals(type)) {
            return getStyleAssets("templatetype_ui_grid_element");
        } else if ("styles".equals(type)) {
            return getStyleAssets();
        } else if ("secondary".equals(type)) {
            return getSecondaryPageAssets();
        } else if ("JSP Includes".equals(type)) {
            return getStyleAssets("templatetype_standard_jsp_include");
        } else if ("Themes".equals(type)) {
            return getThemeAssets();
        } else if ("segments".equals(type)) {
            return getSegmentAssets();
        } else if ("navblocks".equals(type)) {
            return getNavBlockAssets();
        } else if ("services".equals(type)) {
            return getServiceAssets();
        } else if ("ServerConfig".equals(type)) {
            return getTopLevelConfigCategories();
        } else {
            return null;
        }

    }

    private List getPageAssets() throws Exception {

        List pageList = new ArrayList();
        PagedIterator pager = PageManager.getInstance().getList(null, Collections.EMPTY_LIST, Integer.MAX_VALUE);
        List pagerList = new ArrayList();
        try {
            pagerList = pager.nextPage();
        } catch (NoSuchElementException nse) {
        }
        Iterator i = pagerList.iterator();
        while (i.hasNext()) {
            Page page = (Page) i.next();
            if (com.epicentric.uid.UIDRegistry.getInstance().isVisible(page)) {
                AssetInfo pai = new AssetInfo();
                pai.setUID(page.getUID());
                pai.setType(page.getUIDType());
                pai.setTitle(page.getTitle());
                pai.setDesc(page.getDescription());
                pageList.add(pai);
            }
        }
        return pageList;

    }

    private List getStyleAssets() throws Exception {

        Map styleTypeMap = new HashMap();

        Enumeration e = TemplateManager.getInstance().getAllTemplates();
        while (e.hasMoreElements()) {
            SQLTemplate template = (SQLTemplate) e.nextElement();
            if (com.epicentric.uid.UIDRegistry.getInstance().isVisible(template)) {
                String type = template.getTemplateType();
                if (type.equals("templatetype_page_content_include") || type.equals("templatetype_ui_element")) {
                    AssetInfo pai = getTemplateAsset(template);
                    if (!type.equals("templatetype_page_content_include")) {
                        styleTypeMap.put(pai.getUID(), pai);
                    }
                }
            }
        }

        List pagerList = getStyleAssets("templatetype_ui_element");
        Iterator i = pagerList.iterator();
        while (i.hasNext()) {
            AssetInfo stylePAI = (AssetInfo) i.next();
            SQLStyle style = (SQLStyle) com.epicentric.uid.UIDRegistry.getInstance().getObjectFromUID(stylePAI.getUID());
            AssetInfo templatePAI = (AssetInfo) styleTypeMap.get(style.getTemplateUID());
            templatePAI.addChild(stylePAI);
        }

        List styleAssets = new ArrayList(styleTypeMap.values());
        Collections.sort(styleAssets);

        return styleAssets;

    }

    private List getSecondaryPageAssets() {

        Map secondaryPageTypeMap = new HashMap();

        Enumeration e = TemplateManager.getInstance().getAllTemplates();
        while (e.hasMoreElements()) {
            SQLTemplate template = (SQLTemplate) e.nextElement();
            if (com.epicentric.uid.UIDRegistry.getInstance().isVisible(template)) {
                String type = template.getTemplateType();
                if ("templatetype_page_content_include".equals(type) || "templatetype_ui_element".equals(type)) {
                    try {
                        AssetInfo pai = getTemplateAsset(template);
                        if ("templatetype_page_content_include".equals(type)) {
                            secondaryPageTypeMap.put(pai.getUID(), pai);
                        }
                    } catch (Exception ex) {
                        warn("Secondary page exception #1", ex);
                    }
                }
            }
        }

        try {
            List pagerList = getStyleAssets("templatetype_page_content_include");
            Iterator i = pagerList.iterator();
            while (i.hasNext()) {
                AssetInfo stylePAI = (AssetInfo) i.next();
                try {
                    SQLStyle style = (SQLStyle) com.epicentric.uid.UIDRegistry.getInstance().getObjectFromUID(stylePAI.getUID());
                    AssetInfo templatePAI = (AssetInfo) secondaryPageTypeMap.get(style.getTemplateUID());
                    templatePAI.addChild(stylePAI);
                } catch (Exception innerEx) {
                    warn("Secondary page exception #3", innerEx);
                }
            }
        } catch (Exception outerEx) {
            warn("Secondary page exception #2", outerEx);
        }

        List secondaryPageAssets = new ArrayList(secondaryPageTypeMap.values());
        Collections.sort(secondaryPageAssets);

        return secondaryPageAssets;

    }

    private List getThemeAssets() throws Exception {

        List themeList = new ArrayList();
        Enumeration e = ThemeManager.getInstance().getAllThemes();
        while (e.hasMoreElements()) {
            Theme theme = (Theme) e.nextElement();
            themeList.add(getThemeAsset(theme, false));
        }
        if (themeList.size() > 0) {
            Collections.sort(themeList, new Comparator() {

                public int compare(Object o1, Object o2) {
                    int retval = 0;
                    if (o1 instanceof AssetInfo && o2 instanceof AssetInfo) {
                        retval = ((AssetInfo) o1).getTitle().compareTo(((AssetInfo) o2).getTitle());
                    }
                    return retval;
                }
            });
        }
        return themeList;

    }

    private List getSegmentAssets() throws Exception {

        List segmentList = new ArrayList();
        PagedIterator pager = SegmentManager.getInstance().getList("sort_by_title", false, Collections.EMPTY_LIST, Integer.MAX_VALUE);
        try {
            Iterator i = pager.nextPage().iterator();
            while (i.hasNext()) {
                Segment seg = (Segment) i.next();
                AssetInfo pai = new AssetInfo();
                pai.setUID(seg.getUID());
                pai.setTitle(seg.getTitle());
                pai.setDesc(seg.getDescription());
                pai.setType("Segment");
                if (numericVersion >= 7.2) {
                    pai.setExportable(true);
                }
                segmentList.add(pai);
            }
        } catch (NoSuchElementException nse) {
        }

        Collections.sort(segmentList);
        return segmentList;

    }

    private List getNavBlockAssets() throws Exception {

        List navBlockList = new ArrayList();
        PagedIterator pager = MenuManager.getInstance().getList("sort_by_title", false, Collections.EMPTY_LIST, Integer.MAX_VALUE);

        try {
            Iterator i = pager.nextPage().iterator();
            while (i.hasNext()) {
                MenuItem mi = (MenuItem) i.next();
                if (mi.getUID().equals(myPagesNavBlockID)) {
                    continue;
                }
                AssetInfo pai = new AssetInfo();
                pai.setUID(mi.getUID());
                pai.setTitle(mi.getTitle());
                pai.setDesc(mi.getDescription());
                pai.setType("navblocks"); // this is what we use in the control
                if (numericVersion >= 7.2 && MenuItemDeploymentManager.getSiteForMenuItem(mi) != null) {
                    pai.setExportable(true);
                }

                navBlockList.add(pai);
            }
        } catch (NoSuchElementException nsee) {
        }

        Collections.sort(navBlockList);
        return navBlockList;

    }

    private List getServiceAssets() throws Exception {

        List serviceList = new ArrayList();
        ServiceFrameworkManager sfm = ServiceFrameworkManager.getInstance();
        Iterator i = sfm.getDeployedServiceTypeArchives().iterator();
        while (i.hasNext()) {
            AbstractComponentArchive archive = (AbstractComponentArchive) i.next();
            if (archive != null) {
                ServiceTypeDefinition typeDef = ServiceFrameworkManager.getServiceTypeDefinition(archive);
                AssetInfo serviceType = new AssetInfo();
                serviceType.setUID(archive.getArchiveID());
                serviceType.setDiffID(typeDef.getInterfaceClassName());
                String key = typeDef.getLocaleResourceKey();
                FormattableBundle titleBundle = new FormattableBundle(key, "title");
                serviceType.setTitle(titleBundle.format(FormattingContext.getDefaultFormattingContext()));
                FormattableBundle descBundle = new FormattableBundle(key, "description");
                serviceType.setDesc(descBundle.format(FormattingContext.getDefaultFormattingContext()));
                serviceType.setType("Service Types");
                serviceType.setExportable(true);

                List serviceImplList = new ArrayList();
                Iterator implIter = sfm.getServiceImplementationsForType(typeDef.getID()).iterator();
                while (implIter.hasNext()) {
                    ServiceImplementationDefinition implDef = (ServiceImplementationDefinition) implIter.next();
                    AssetInfo serviceImpl = new AssetInfo();
                    serviceImpl.setUID(implDef.getArchiveID());
                    serviceImpl.setDiffID(implDef.getImplementationClassName());
                    key = implDef.getLocaleResourceKey();
                    titleBundle = new FormattableBundle(key, "title");
                    serviceImpl.setTitle(titleBundle.format(FormattingContext.getDefaultFormattingContext()));
                    descBundle = new FormattableBundle(key, "description");
                    serviceImpl.setDesc(descBundle.format(FormattingContext.getDefaultFormattingContext()));
                    serviceImpl.setType("Service Implementations");
                    serviceImpl.setExportable(true);

                    List serviceInstList = new ArrayList();
                    Iterator instIter = sfm.getServiceConfigurationsForImplementation(implDef.getID()).iterator();
                    while (instIter.hasNext()) {
                        ServiceConfigurationImpl config = (ServiceConfigurationImpl) instIter.next();
                        AssetInfo serviceInst = new AssetInfo();
                        serviceInst.setUID(config.getServiceKey());
                        serviceInst.setDiffID(implDef.getImplementationClassName() + ':' + config.getID());
                        key = config.getLocaleResourceKey();
                        titleBundle = new FormattableBundle(key, "title");
                        serviceInst.setTitle(titleBundle.format(FormattingContext.getDefaultFormattingContext()));
                        descBundle = new FormattableBundle(key, "description");
                        serviceInst.setDesc(descBundle.format(FormattingContext.getDefaultFormattingContext()));
                        serviceInst.setType("Service Instances");
                        serviceInst.setExportable(true);
                        serviceInstList.add(serviceInst);
                    }
                    Collections.sort(serviceInstList, new Comparator() {

                        public int compare(Object o1, Object o2) {
                            int retval = 0;
                            if (o1 instanceof AssetInfo && o2 instanceof AssetInfo) {
                                retval = ((AssetInfo) o1).getTitle().compareTo(((AssetInfo) o2).getTitle());
                            }
                            return retval;
                        }
                    });
                    serviceImpl.setChildren(serviceInstList);
                    serviceImplList.add(serviceImpl);

                }
                Collections.sort(serviceImplList, new Comparator() {

                    public int compare(Object o1, Object o2) {
                        int retval = 0;
                        if (o1 instanceof AssetInfo && o2 instanceof AssetInfo) {
                            retval = ((AssetInfo) o1).getTitle().compareTo(((AssetInfo) o2).getTitle());
                        }
                        return retval;
                    }
                });
                serviceType.setChildren(serviceImplList);
                serviceList.add(serviceType);

            }
        }

        Collections.sort(serviceList, new Comparator() {

            public int compare(Object o1, Object o2) {
                int retval = 0;
                if (o1 instanceof AssetInfo && o2 instanceof AssetInfo) {
                    retval = ((AssetInfo) o1).getTitle().compareTo(((AssetInfo) o2).getTitle());
                }
                return retval;
            }
        });

        return serviceList;

    }

    public List getWebappInfo(String path, boolean recurse) throws Exception {
        return WSServerUtils.getWebappInfo(path, recurse, adminNode, servletContext, this);
    }

    private AssetInfo getServerDefaultAssets() throws Exception {

        AssetInfo defaults = new AssetInfo();
        defaults.setTitle("Server Defaults");
        defaults.setType("defaults");

        Site defaultSite = SiteManager.getInstance().getDefaultSite();
        if (defaultSite != null) {
            defaults.addChild(getSiteAsset(defaultSite));
        }

        BrandingManager bm = BrandingManager.getInstance();
        Theme sysTheme = bm.getSystemDefaultTheme(false);
        defaults.addChild(getThemeAsset(sysTheme, true));
        Style sysGrid = bm.getSystemDefaultGridStyle(false);
        defaults.addChild(getStyleAsset(sysGrid));

        AssetInfo secondaryPageFolder = new AssetInfo();
        secondaryPageFolder.setTitle("Secondary Pages");
        secondaryPageFolder.setType("Secondary Page Types");
        defaults.addChild(secondaryPageFolder);
        List secPageList = new ArrayList();

        Enumeration e = TemplateManager.getInstance().getAllTemplates();
        while (e.hasMoreElements()) {
            SQLTemplate template = (SQLTemplate) e.nextElement();
            if ("templatetype_page_content_include".equals(template.getTemplateType()) && com.epicentric.uid.UIDRegistry.getInstance().isVisible(template)) {
                Style associatedStyle = bm.getSystemPageContentStyle(template, false);
                Theme associatedTheme = bm.getSystemPageContentTheme(template, false);
                Style associatedGrid = bm.getSystemPageContentGridStyle(template, false);

                if (associatedStyle != null || associatedTheme != null || associatedGrid != null) {
                    AssetInfo secPageAsset = getTemplateAsset(template);
                    if (associatedStyle != null) {
                        secPageAsset.addChild(getStyleAsset(associatedStyle));
                    }
                    if (associatedTheme != null) {
                        secPageAsset.addChild(getThemeAsset(associatedTheme, true));
                    }
                    if (associatedGrid != null) {
                        secPageAsset.addChild(getStyleAsset(associatedGrid));
                    }
                    secPageList.add(secPageAsset);
                }

            }
        }

        Collections.sort(secPageList);
        secondaryPageFolder.setChildren(secPageList);

        return defaults;

    }

    public List getDependencyInfo() throws Exception {

        List siteList = getSiteAssets();
        siteList.add(getServerDefaultAssets());

        return siteList;

    }

    public List getDependencyInfo(String siteUID, String navUID, boolean recurse) throws Exception {

        AssetInfo placeholder = new AssetInfo();
        Site s = SiteManager.getInstance().getSite(siteUID);
        if (s == null) {
            throw new Exception("Site " + siteUID + " not found!");
        }
        MenuItem mi = (MenuItem) MenuManager.getInstance().getObjectFromUID(navUID);
        if (mi == null) {
            throw new Exception("Menu item " + navUID + " not found!");
        }
        attachMenuItem(placeholder, mi, s, recurse);

        List aiChildren = placeholder.getChildren();
        return (aiChildren.size() > 0) ? ((AssetInfo) aiChildren.get(0)).getChildren() : aiChildren;

    }

    public List getDependencyInfo(String parentUID, boolean recurse) throws Exception {

        List retval = new ArrayList();
        if (SERVER_DEFAULTS.equals(parentUID)) {
            return getServerDefaultAssets().getChildren();
        }
        com.epicentric.uid.UniquelyIdentifiable o = com.epicentric.uid.UIDRegistry.getInstance().getObjectFromUID(parentUID);
        String type = o.getUIDType();
        LOG.debug("dep type: " + type);
        if ("PortletType".equals(type)) {
            AssetInfo placeholder = new AssetInfo();
            placeholder.setUID(parentUID);
            attachPortletInfo(placeholder);
            retval = placeholder.getChildren();
        } else if ("Sites".equals(type)) {
            retval = getSiteDependencyInfo((Site) o, recurse);

        }

        return retval;

    }

    private List getSiteDependencyInfo(Site site, boolean recurse) throws Exception {

        AssetInfo siteAsset = getSiteAsset(site);
        Menu siteMenu = site.getMenu();
        Enumeration e = siteMenu.getMenuItems();
        while (e.hasMoreElements()) {
            MenuItem mi = (MenuItem) e.nextElement();
            if (recurse) {
                attachMenuItem(siteAsset, mi, site, true);
            } else {
                siteAsset.addChild(getMenuItemAsset(mi));
            }
        }

        return siteAsset.getChildren();

    }

    private void attachPagePortlets(AssetInfo pageAsset) throws Exception {
        String uid = pageAsset.getUID();
        Set instances = new TreeSet();
        Iterator i = PageUtils.getPortletsForPage(uid).iterator();
        while (i.hasNext()) {
            StandardPortlet portlet = (StandardPortlet) i.next();
            instances.add(getPortletInstanceAsset(portlet));
        }

        Iterator i1 = instances.iterator();
        while (i1.hasNext()) {
            pageAsset.addChild(i1.next());
        }
    }

    private void attachMenuItem(AssetInfo parent, MenuItem mi, Site site, boolean recurse) throws Exception {

        AssetInfo navItemAsset = getMenuItemAsset(mi);

        String linkRef = mi.getLinkReference();
        if (linkRef != null) {
            if ("linktype_page".equals(mi.getLinkType())) {
                Page page = PageManager.getInstance().getPage(linkRef);
                if (page != null) {
                    AssetInfo pagePAI = new AssetInfo();
                    pagePAI.setTitle(page.getTitle());
                    pagePAI.setUID(page.getUID());
                    pagePAI.setType(page.getUIDType());
                    pagePAI.setDesc(page.getDescription());
                    attachPagePortlets(pagePAI);
                    navItemAsset.addChild(pagePAI);
                }
            } else if ("linktype_include".equals(mi.getLinkType())) {
                try {
                    Style jsp = (Style) com.epicentric.uid.UIDRegistry.getInstance().getObjectFromUID(linkRef);
                    if (jsp != null) {
                        navItemAsset.addChild(getStyleAsset(jsp));
                    }
                } catch (UIDNotFoundException unfe) {
                    warn("JSP Include " + linkRef + " not found.");
                }
            } else if ("linktype_site".equals(mi.getLinkType())) {
                Site refSite = SiteManager.getInstance().getSite(linkRef);
                if (refSite != null) {
                    AssetInfo refSitePAI = new AssetInfo();
                    refSitePAI.setTitle(refSite.getTitle());
                    refSitePAI.setUID(refSite.getUID());
                    refSitePAI.setType(refSite.getUIDType());
                    refSitePAI.setDesc(refSite.getDescription());
                    refSitePAI.setExportable(false);
                    navItemAsset.addChild(refSitePAI);
                }
            }
        }

        if (site != null) {
            // theme/grid
            BrandingManager bm = BrandingManager.getInstance();
            Theme theme = bm.getSiteMenuItemTheme(site, mi, false);
            if (theme != null) {
                navItemAsset.addChild(getThemeAsset(theme, true));
            }

            Style grid = bm.getSiteMenuItemGridStyle(site, mi, false);
            if (grid != null) {
                navItemAsset.addChild(getStyleAsset(grid));
            }
        }

        parent.addChild(navItemAsset);

        if (MenuUtils.isMenu(mi)) {
            Enumeration e = ((Menu) mi).getMenuItems();
            while (e.hasMoreElements()) {
                MenuItem childMI = (MenuItem) e.nextElement();
                if (recurse) {
                    attachMenuItem(navItemAsset, childMI, site, true);
                } else {
                    navItemAsset.addChild(getMenuItemAsset(childMI));
                }
            }
        }

    }

    private Map getMemoryInfo() {

        ServerConfig config = new ServerConfig();
        Map map = new HashMap();
        Iterator it = config.getAllMetricsLogElements().iterator();
        while (it.hasNext()) {
            MetricsLogElement element = (MetricsLogElement) it.next();
            map.put(element.getAttributeName(), element.getAttribute());
        }

        return map;
    }

    private Map getInstallationInfo() {

        InstallationConfig config = new InstallationConfig();
        ClusterConfig cluster = new ClusterConfig();
        Map map = new HashMap();
        Iterator it = config.getAllMetricsLogElements().iterator();
        while (it.hasNext()) {
            MetricsLogElement element = (MetricsLogElement) it.next();
            String attrName = element.getAttributeName();
            if (attrName.endsWith("Date")) {
                attrName = "Portal" + attrName;
            }
            map.put(attrName, element.getAttribute());
        }

        map.put("PortalSerialNumber", Installation.getSerialNumber());
        map.put("Portal Version", Installation.getVersion());
        map.remove("Version");
        map.put("PortalClusterID", cluster.getClusterTag());
        map.put("DB", cluster.getDB());
        map.put("DB Version", cluster.getDBVersion());
        map.put("Servlet Engine", servletContext.getServerInfo());
        map.put("Portal Web Home", servletContext.getRealPath(""));
        map.put("Portal Install Home", System.getProperty("com.vignette.portal.installdir.path"));

        return map;
    }

    private Map getClusterInfo() {
        ClusterConfig config = new ClusterConfig();
        Map map = new HashMap();
        Iterator it = config.getAllMetricsLogElements().iterator();
        while (it.hasNext()) {
            MetricsLogElement element = (MetricsLogElement) it.next();
            map.put(element.getAttributeName(), element.getAttribute());
        }
        return map;
    }

    private Map getSystemProperties() {
        Properties sysProps = System.getProperties();
        sysProps.setProperty("portalspy.adapter", this.getClass().getName());
        String loglevel = "5";
        try {
            loglevel = Integer.toString(getLogLevel());
        } catch (Exception e) {
            error(e);
        }
        sysProps.setProperty("portalspy.loglevel", loglevel);
        return sysProps;
    }

    private Map getSessionProperties() {

        return null;
    }

    public void executeScript(String path) throws Exception {

        if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            path = "cmd /c start /min \"" + path + "\"";
        }

        debug("Running script: " + path);

        Runtime.getRuntime().exec(path);

    }

    public String echo(String message) {
        return message;
    }

    private HttpServletResponse getHttpResponse() {
        return (HttpServletResponse) CURRENT_RESPONSE.get();
    }

    private void setHttpResponse(HttpServletResponse req) {
        CURRENT_RESPONSE.set(req);
    }

    private HttpServletRequest getHttpRequest() {
        return (HttpServletRequest) CURRENT_REQUEST.get();
    }

    private void setHttpRequest(HttpServletRequest req) {
        CURRENT_REQUEST.set(req);
    }

    private void attachFileInfo(AssetInfo pai, Style style) throws Exception {

        boolean adminNode = ComponentDeploymentManager.getInstance().getDeploymentIdentifier().isAdmin();
        String primary = style.getPrimaryFilename();

        File webappHome = new File(servletContext.getRealPath(""));
        String webappHomePath = webappHome.getCanonicalPath();
        File styleDir = new File(webappHome, style.getRelativePath());
        File[] files = styleDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {

                if (files[i].isDirectory()) { // skip subdirs
                    warn("skipping style directory " + files[i].getCanonicalPath());
                } else {
                    String path = files[i].getCanonicalPath();
                    path = "%webapp.portal%" + path.substring(webappHomePath.length());

                    long length = files[i].length();
                    long lastModified = files[i].lastModified();
                    boolean readOnly = (!adminNode || !files[i].canWrite() || com.epicentric.uid.UIDRegistry.getInstance().isSystem(style));
                    long checksum = WSServerUtils.getChecksum(path, servletContext, this);

                    FileInfo fi = new FileInfo(path, length, lastModified, readOnly, checksum);
                    if (files[i].getName().equals(primary)) {
                        pai.setPrimaryFile(fi);
                    } else {
                        pai.addChild(fi);
                    }
                }
            }
        }

    }

    private List getStyleAssets(String filterType) throws Exception {

        List styleList = new ArrayList();
        SQLStyleManager stylemgr = new SQLStyleManager();

        Collection filter = Collections.singleton(stylemgr.getStylesOfTemplateTypeFilter(filterType));
        PagedIterator pi = stylemgr.getList(null, filter, Integer.MAX_VALUE);
        List list = new ArrayList();
        try {
            list = pi.nextPage();
        } catch (NoSuchElementException nse) {
        }

        Iterator i = list.iterator();
        while (i.hasNext()) {
            SQLStyle style = (SQLStyle) i.next();
            if (com.epicentric.uid.UIDRegistry.getInstance().isVisible(style)) {
                styleList.add(getStyleAsset(style));
            }
        }

        return styleList;

    }

    private AssetInfo getMenuItemAsset(MenuItem mi) throws Exception {
        AssetInfo navItemAsset = new AssetInfo();
        String title = mi.getTitle();
        if (title == null) {
            title = mi.getStringID();
            if (title == null) {
                title = mi.getUID();
            }
        }
        navItemAsset.setTitle(title);

        navItemAsset.setUID(mi.getUID());
        navItemAsset.setType(MenuUtils.isSharedMenu(mi) ? "navblocks" : mi.getUIDType());
        navItemAsset.setDesc(mi.getDescription());

        if (numericVersion >= 7.2) {
            navItemAsset.setExportable(true);
        }

        return navItemAsset;
    }

    private AssetInfo getThemeAsset(Theme theme, boolean includeStyles) throws Exception {
        AssetInfo pai = new AssetInfo();
        pai.setUID(theme.getUID());
        pai.setTitle(theme.getTitle());
        pai.setDesc(theme.getDescription());
        pai.setType("Themes");
        pai.setSystem(com.epicentric.uid.UIDRegistry.getInstance().isSystem(theme));
        if (!pai.isSystem()) {
            pai.setExportable(true);
        }

        if (includeStyles) {
            TreeSet styleTypes = new TreeSet(new Comparator() { // sort by the template title of the style
                public int compare(Object o1, Object o2) {
                    String t1 = ((AssetInfo) o1).getTitle();
                    String t2 = ((AssetInfo) o2).getTitle();
                    return t1.compareTo(t2);
                }
            });
            Enumeration e = TemplateManager.getInstance().getAllTemplates();
            while (e.hasMoreElements()) {
                SQLTemplate t = (SQLTemplate) e.nextElement();
                if (t.getTemplateType().equals("templatetype_ui_element") && com.epicentric.uid.UIDRegistry.getInstance().isVisible(t)) {
                    Style style = theme.getStyle(t);
                    if (style != null) {
                        AssetInfo templateAsset = getTemplateAsset(t);
                        templateAsset.addChild(getStyleAsset(style));
                        styleTypes.add(templateAsset);
                    }
                }
            }

            Iterator i = styleTypes.iterator();
            while (i.hasNext()) {
                pai.addChild(i.next());
            }
        }

        return pai;
    }

    private AssetInfo getTemplateAsset(SQLTemplate template) throws Exception {

        File webappHome = new File(servletContext.getRealPath(""));
        String webappHomePath = webappHome.getCanonicalPath();
        File templateDir = new File(webappHome, TemplateUtils.getTemplatesDefaultRelativePath());

        boolean adminNode = ComponentDeploymentManager.getInstance().getDeploymentIdentifier().isAdmin();

        AssetInfo pai = new AssetInfo();
        pai.setUID(template.getUID());
        pai.setType(template.getUIDType());
        pai.setTitle(template.getTitle());
        pai.setDesc(template.getDescription());
        pai.setSystem(com.epicentric.uid.UIDRegistry.getInstance().isSystem(template));
        if (!pai.isSystem()) {
            pai.setExportable(true);
        }
        String headerPath = template.getTemplateHeader();

        if (headerPath.length() > 0) {
            File file = new File(templateDir, template.getUID() + File.separator + headerPath);
            String filePath = file.getCanonicalPath();
            filePath = "%webapp.portal%" + filePath.substring(webappHomePath.length());

            long length = file.length();
            long lastModified = file.lastModified();
            boolean readOnly = (!adminNode || !file.canWrite() || com.epicentric.uid.UIDRegistry.getInstance().isSystem(template));
            long checksum = WSServerUtils.getChecksum(file.getPath(), servletContext, this);

            FileInfo fi = new FileInfo(filePath, length, lastModified, readOnly, checksum);
            pai.setPrimaryFile(fi);
        }

        return pai;
    }

    private AssetInfo getStyleAsset(Style style) throws Exception {
        AssetInfo pai = new AssetInfo();
        pai.setUID(style.getUID());
        pai.setType(style.getUIDType());
        pai.setTitle(style.getTitle());
        pai.setDesc(style.getDescription());
        pai.setSystem(com.epicentric.uid.UIDRegistry.getInstance().isSystem(style));
        if (!pai.isSystem()) { // non-system style
            pai.setExportable(true);
        }
        attachFileInfo(pai, style);
        return pai;
    }

    private void attachPortletInfo(AssetInfo parentAI) {
        try {
            StandardPortletType pt = (StandardPortletType) PortletTypeManager.getInstance().getObjectFromUID(parentAI.getUID());
            parentAI.setTitle(pt.getTitle());
            if (pt.getPortletServiceProvider().getName().equals("JSR")) {
                JsrPortletTypeSpiImpl typeSPI = (JsrPortletTypeSpiImpl) pt.getPortletTypeSpi();
                JsrPortletApplicationSpiImpl jsrPortletAppSpi = JsrPortletApplicationSpiImpl.getJsrPortletApplicationByType(typeSPI);
                debug("Found JSR portlet context: " + jsrPortletAppSpi.getName());

                ServletContext portletContext = servletContext.getContext("/" + jsrPortletAppSpi.getName());

                if (portletContext == null) {
                    warn("JSR portlet " + jsrPortletAppSpi.getName() + " not found on app server. Skipping file info.");
                } else {
                    String portletWebappHome = portletContext.getRealPath("");
                    String token = "%webapp." + jsrPortletAppSpi.getName() + "%";
                    if (portletWebappHome != null) {

                        debug("exploded WAR");
                        File webappDir = new File(portletWebappHome);
                        if (webappDir.exists()) {
                            PathUtils.setPathToken(token, webappDir);
                            WSServerUtils.attachWebappFileInfo(parentAI, webappDir, token, true, adminNode, servletContext, this);
                        } else {
                            warn("Webapp dir " + webappDir.getPath() + " not found.");
                        }

                    } else {

                        debug("sealed WAR");
                        WSServerUtils.attachWARFileInfo(parentAI, "", token, true, adminNode, portletContext, this);

                    }
                }

            } else if (!pt.getPortletServiceProvider().getName().equals("WSRP")) { // PortalBeans

                Set resources = new TreeSet(new Comparator() {
                    public int compare(Object o1, Object o2) {
                        int retval = 0;
                        if (o1 instanceof AbstractComponentResource && o2 instanceof AbstractComponentResource) {
                            retval = ((AbstractComponentResource) o1).getName().compareTo(((AbstractComponentResource) o2).getName());
                        }
                        return retval;
                    }
                });
                AbstractComponentArchive archive = getPortalBeanArchive(pt);

                if (archive != null) {
                    String archiveID = archive.getArchiveID();
                    PortalBeanDeploymentConfiguration pbdDeployConfig = (PortalBeanDeploymentConfiguration) archive.getDescriptor().getSpecialistConfiguration();
                    String offset = pbdDeployConfig.getWebDeploymentOffset();
                    debug("portalbean web offset: " + offset);

                    resources.addAll(archive.getComponentResources(3));
                    resources.addAll(archive.getComponentResources(4));

                    Map portalbeanDirs = new HashMap(); // keep track of portalbean directories on the path from offset to src
                    File offsetDir = new File(this.webappDir, offset);
                    AssetInfo offsetPAI = new AssetInfo();

                    Iterator resourceIter = resources.iterator();
                    while (resourceIter.hasNext()) {
                        AbstractComponentResource resource = (AbstractComponentResource) resourceIter.next();
                        String name = resource.getName();
                        String path = "%pbd." + archiveID + "%" + offset + '/' + name;

                        File file = new File(PathUtils.virtualToRealPath(path));
                        if (file != null && file.exists()) {

                            long length = file.length();
                            long lastModified = file.lastModified();
                            boolean readOnly = (!adminNode || !file.canWrite() || com.epicentric.uid.UIDRegistry.getInstance().isSystem(pt));
                            long checksum = WSServerUtils.getChecksum(file.getPath(), servletContext, this);

                            FileInfo fi = new FileInfo(path, length, lastModified, readOnly, checksum);

                            File parent = file; // replaced below
                            Object child = fi; // may hold a FileInfo or an AssetInfo
                            boolean finalAdd = false;
                            // walk up the directory tree, creating folders until the offset dir or a known folder is reached
                            do {
                                parent = parent.getParentFile();
                                if (parent == null) {
                                    warn("No parent dir found for " + file.getName() + ". Skipping.");
                                    break;
                                } else {
                                    AssetInfo folder = (AssetInfo) portalbeanDirs.get(parent);
                                    if (folder == null) {
                                        finalAdd = true; // set flag to return directly the folder from this iteration
                                        folder = new AssetInfo();
                                        folder.setTitle(parent.getName());
                                        folder.setType("folder");
                                        portalbeanDirs.put(parent, folder);
                                        folder.addChild(child);
                                        child = folder;
                                        if (PathUtils.scrubPath(parent).equals(PathUtils.scrubPath(offsetDir))) { // walked far enough; finally add
                                            break;
                                        }
                                    } else {
                                        finalAdd = false; // attached to an existing folder
                                        folder.addChild(child);
                                        break;
                                    }
                                }
                            } while (true);

                            if (finalAdd) {
                                offsetPAI = (AssetInfo) child;
                            }

                        }
                    }

                    Iterator childIter = offsetPAI.getChildren().iterator();
                    while (childIter.hasNext()) {
                        parentAI.addChild(childIter.next());
                    }
                }

                // special SP bean code
                if ("Story Publisher".equals(parentAI.getTitle()) && STORY_PUBLISHER_CLASS.equals(PortalBeanTypeRegistry.getInstance().getPortalBeanTypeFromPortletType(pt).getClassName())) {

                    // prepare to list JSPs for story publisher views
                    Class storyPubClass = null;
                    try {
                        storyPubClass = Class.forName(STORY_PUBLISHER_CLASS);
                    } catch (ClassNotFoundException cnf) {
                        warn(cnf);
                    }

                    if (storyPubClass != null) {

                        String[] rendererIDs = new String[] {};
                        try {
                            Object spb = storyPubClass.newInstance();
                            Method custRendMeth = storyPubClass.getDeclaredMethod("getCustomRenderersID");
                            rendererIDs = (String[]) custRendMeth.invoke(spb);
                        } catch (Exception e) {
                            // StoryPublisher does not have custom renderers
                        }

                        AssetInfo folder = new AssetInfo();
                        folder.setTitle("renderers");
                        folder.setType("folder");

                        for (int r = 0; r < rendererIDs.length; r++) {

                            String rendererName = rendererIDs[r];

                            AssetInfo subfolder = new AssetInfo();
                            subfolder.setTitle(rendererName);
                            subfolder.setType("folder");

                            PortalBeanDeploymentManager.ComponentConfiguration compConfig = PortalBeanDeploymentManager.getInstance().getComponentConfiguration(rendererName);
                            if (compConfig == null) {
                                warn("missing component configuration for custom story publisher renderer " + rendererName);
                            } else {
                                String archiveID = compConfig.getArchiveID();
                                archive = ComponentDeploymentManager.getInstance().getComponentArchive(archiveID);

                                resources.clear();
                                resources.addAll(archive.getComponentResources(3));

                                PortalBeanDeploymentConfiguration pbdDeployConfig = PortalBeanDeploymentManager.getSpecialistConfig(archive);
                                String offset = pbdDeployConfig.getWebDeploymentOffset();

                                Iterator iter = resources.iterator();
                                while (iter.hasNext()) {
                                    AbstractComponentResource res = (AbstractComponentResource) iter.next();
                                    String name = res.getName();
                                    if (name.indexOf("view.jsp") > -1 || name.indexOf("content.jsp") > -1 || name.indexOf("full.jsp") > -1) {
                                        String path = "%pbd." + archiveID + "%" + offset + "/" + name;
                                        File file = new File(PathUtils.virtualToRealPath(path));

                                        long length = file.length();
                                        long lastModified = file.lastModified();
                                        boolean readOnly = (!adminNode || !file.canWrite());
                                        long checksum = WSServerUtils.getChecksum(file.getPath(), servletContext, this);

                                        FileInfo fi = new FileInfo(path, length, lastModified, readOnly, checksum);
                                        subfolder.addChild(fi);
                                    }
                                }

                                if (subfolder.getChildren().size() > 0) {
                                    folder.addChild(subfolder);
                                }
                            }

                        }

                        if (folder.getChildren().size() > 0) {
                            parentAI.addChild(folder);
                        }
                    }
                }
            }

            List portletInstances = new ArrayList();
            TypeBasedPortletFilter filter = new TypeBasedPortletFilter(pt);
            try {
                portletInstances = PortletManager.getInstance().getPortletList(null, true, Collections.singleton(filter), Integer.MAX_VALUE).nextPage();
            } catch (Exception e) {
                warn(e.getMessage());
            }
            Iterator i = portletInstances.iterator();
            while (i.hasNext()) {
                StandardPortlet portlet = (StandardPortlet) i.next();
                parentAI.addChild(getPortletInstanceAsset(portlet));
            }

        } catch (Exception e) {
            LOG.error(e);
        }
    }

    private AssetInfo getPortletInstanceAsset(StandardPortlet portlet) {
        PortletInfo pi = new PortletInfo();
        pi.setFriendlyID(portlet.getFriendlyID());
        pi.setTitle(portlet.getTitle());
        pi.setKind(portlet.getPortletKind());
        try {
            pi.setSpecies(portlet.getPortletType().getPortletServiceProvider().getName());
            pi.setTypeTitle(portlet.getPortletType().getTitle());
            pi.setTypeUID(portlet.getPortletType().getUID());
        } catch (PortletPersistenceException e) { // getting the type/provider names is fairly unimportant

            warn(e);
        }

        Iterator propIter = portlet.getProperties().iterator();
        while (propIter.hasNext()) {
            PortletProperty pp = (PortletProperty) propIter.next();
            pi.getProperties().setProperty(pp.getKey(), pp.getValue());
        }

        AssetInfo pai = new AssetInfo();
        pai.setUID(portlet.getUID());
        String type = portlet.getUIDType();
        String species = pi.getSpecies();
        if (species != null) {
            if (species.equals("PORTALBEAN")) {
                type = "PortalBean Instance";
            } else if (species.equals("JSR")) {
                type = "JSR Portlet Instance";
            } else if (species.equals("WSRP")) {
                type = "WSRP Portlet Instance";
            }
        }
        pai.setType(type);

        pai.setTitle(portlet.getTitle());
        pai.setDesc(portlet.getDescription());
        pai.setPortletInfo(pi);

        pai.setExportable(true);

        // for regionbeans, we want any override files (if they exist)
        attachDPMOverrides(pai, portlet);

        return pai;
    }

    private void attachDPMOverrides(AssetInfo portletPAI, StandardPortlet portlet) {
        if (portletPAI == null || portlet == null) {
            warn("Null detected - attachDPMOverrides");
            return;
        }
        try {
            PortalBean bean = PortalBeanRegistry.getInstance().getPortalBeanFromPortlet(portlet);
            if (bean != null) {
                if (DPM_REGION_BEAN_CLASS.equals(bean.getClass().getName())) {
                    debug("Region bean found!");
                    Class clazz = Class.forName(DPM_REGION_BEAN_CLASS);
                    String xslOverride = (String) runGetter(clazz, bean, "getXslOverrideUri");
                    debug("xslOverride is " + xslOverride);
                    String jspOverride = (String) runGetter(clazz, bean, "getJspOverrideUri");
                    debug("jspPverride is " + jspOverride);

                    if (xslOverride != null) {
                        attachDPMOverrideFile(portletPAI, xslOverride);
                    }
                    if (jspOverride != null) {
                        attachDPMOverrideFile(portletPAI, jspOverride);
                    }
                }
            } else {
                warn("Null detected - attachDPMOverrides");
            }

        } catch (PortletResourceNotFoundException pnfe) {
            warn("Portlet " + portletPAI.getTitle() + " not found.");
        } catch (Exception e) {
            error(e);
        }
    }

    private Object runGetter(Class clazz, Object obj, String methodname) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        Class[] paramTypes = new Class[] {};
        Object[] params = new Object[] {};
        Method method = clazz.getDeclaredMethod(methodname, paramTypes);
        return method.invoke(obj, params);
    }

    private void attachDPMOverrideFile(AssetInfo parentPAI, String path) {

        boolean adminNode = true;
        try {
            adminNode = ComponentDeploymentManager.getInstance().getDeploymentIdentifier().isAdmin();
        } catch (DeploymentException de) {
            error(de);
        }

        StringTokenizer tokenizer = new StringTokenizer(path, "/");
        String webapp = tokenizer.nextToken();

        ServletContext context = servletContext.getContext("/" + webapp);
        if (context == null) {
            warn(webapp + " not found on app server. Skipping file info.");
            return;
        }

        String uri = path.substring(webapp.length() + 1);
        if (!uri.startsWith("/")) { // double-check
            warn("Invalid DPM override path " + path + ". Skipping...");
            return;
        }

        String realpath = context.getRealPath(uri);
        String token = "%webapp." + webapp + "%";
        if (realpath == null) { // non-extracted WAR
            String url = uri;
            long checksum = -1l;
            try {
                String resourceBase = context.getResource("/").toString();
                debug("PortalResource Base: " + resourceBase);
                PathUtils.setPathToken(token, resourceBase);
                URL resource = context.getResource(uri);
                if (resource == null) {
                    warn("Invalid DPM override path " + path + ". Skipping...");
                    return;
                }
                url = PathUtils.realToVirtualPath(resource.toString(), token);
                checksum = WSServerUtils.getChecksum(url, servletContext, this);
            } catch (Exception e) {
                error(e);
            }

            FileInfo fi = new FileInfo(url, -1L, new Date().getTime(), true, checksum);
            parentPAI.addChild(fi);
        } else { // expanded IAR/WAR
            File file = new File(realpath);
            if (file.exists()) {

                PathUtils.setPathToken(token, context.getRealPath(""));

                FileInfo fi = new FileInfo();
                fi.setPath(PathUtils.realToVirtualPath(file, token));
                fi.setLength(file.length());
                fi.setLastModified(file.lastModified());
                fi.setReadOnly(!adminNode || !file.canWrite());
                long checksum = WSServerUtils.getChecksum(realpath, servletContext, this);
                fi.setChecksum(checksum);
                parentPAI.addChild(fi);

            } else {
                warn("DPM override file not found, realpath: " + realpath + ", path: " + path);
            }
        }

    }

    static AbstractComponentArchive getPortalBeanArchive(StandardPortletType portletType) {
        AbstractComponentArchive archive = null;
        try {
            LOG.debug("looking for archive...");

            String spID = portletType.getPortletTypeSpi().getID();

            // try by component ID first
            archive = PortalBeanDeploymentManager.getInstance().getArchiveForComponentType(spID);

            // second try by descriptor ID
            if (archive == null) {

                PortalBeanDescriptor pbd = PortalBeanTypeRegistry.getInstance().getPortalBeanTypeFromPortletType(portletType);
                String descID = pbd.getDescriptorID();

                Method m = PortalBeanDeploymentManager.class.getDeclaredMethod("getArchiveForDescriptorType", new Class[] { String.class });
                m.setAccessible(true);
                archive = (AbstractComponentArchive) m.invoke(PortalBeanDeploymentManager.getInstance(), descID);

            }

            if (archive != null) {
                LOG.debug("archive found");
            } else {
                LOG.warning("archive not found for portlet type " + portletType.getTitle());
            }
        } catch (Exception e) {
            LOG.warning(e);
        }
        return archive;
    }

    /**
     * Lists all visible portlet types.
     *
     * @return list of portlet type AssetInfo objects
     */
    private List getPortletTypeAssets() {

        List portletTypes = new ArrayList();
        List portletTypeAssets = new ArrayList();

        try {
            portletTypes = PortletTypeManager.getInstance().getPortletTypeList(null, true, null, Integer.MAX_VALUE).nextPage();
        } catch (NoSuchElementException nse) {
        } catch (Exception e) {
            error(e);
        }

        Iterator i = portletTypes.iterator();
        while (i.hasNext()) {
            StandardPortletType type = (StandardPortletType) i.next();
            if (com.epicentric.uid.UIDRegistry.getInstance().isVisible(type)) {
                portletTypeAssets.add(getPortletTypeAsset(type));
            }
        }

        return portletTypeAssets;
    }

    private AssetInfo getPortletTypeAsset(StandardPortletType portletType) {

        AssetInfo portletTypeAsset = new AssetInfo();
        portletTypeAsset.setUID(portletType.getUID());
        portletTypeAsset.setTitle(portletType.getTitle());
        portletTypeAsset.setDesc(portletType.getDescription());

        if (portletType.getPortletServiceProvider().getName().equals("JSR")) {
            portletTypeAsset.setType("JSR");
        } else if (portletType.getPortletServiceProvider().getName().equals("WSRP")) {
            portletTypeAsset.setType("WSRP");
        } else { // PortalBeans are exportable
            portletTypeAsset.setType("PortalBean");
            portletTypeAsset.setExportable(true);
        }

        return portletTypeAsset;

    }

    public long[] getChecksums(String[] paths) throws Exception {
        return WSServerUtils.getChecksums(paths, servletContext, this);
    }

    public long[] getPropertiesSetChecksums(String[] propertySetIDs) throws Exception {
        try {
            long[] checksums = new long[propertySetIDs.length];
            for (int i = 0; i < propertySetIDs.length; i++) {
                long checksum = getPropertiesSetChecksum(propertySetIDs[i]);
                checksums[i] = checksum;
            }
            return checksums;
        } catch (Exception e) {
            error(e);
            throw e;
        }
    }

    private long getPropertiesSetChecksum(String id) throws Exception {
        String propertiesAsText = getPropertiesSetAsText(id);
        ByteArrayInputStream in = new ByteArrayInputStream(propertiesAsText.getBytes("UTF-8"));
        return FileUtils.generateChecksum(in);
    }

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
        LOG.warning(message);
    }

    public void warn(Throwable t) {
        LOG.warning(t);
    }

    public void warn(String message, Throwable t) {
        LOG.warning(message, t);
    }

    public void info(String message) {
        LOG.info(message);
    }

}
