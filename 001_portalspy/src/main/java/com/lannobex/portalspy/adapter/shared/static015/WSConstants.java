/*
 * Shared constants: text file extensions, key names for server info and configuration metafiles,
 * classpath locations of adapter resources, site modes and user levels, names and XML fragments
 * for metrics, and an ordering of object type names. Interface fields are implicitly public static
 * final. Both lists come from Arrays.asList, so their size is fixed and add or remove throws
 * UnsupportedOperationException.
 */
package com.lannobex.portalspy.adapter.shared.static015;

import java.util.Arrays;
import java.util.List;

public interface WSConstants {
	
	// file extensions considered text-like
	public final static List TEXT_FILE_EXTENSIONS = Arrays.asList(new String[]{"txt", "xml", "xsl", "jsp", "html", "htm", "js", "json", "less", "md", "ini", "css", "properties", "tld", "java", "inc", "pbd", "php", "vinc", "wsdl", "xmi", "yml"});
	
	// server info keys
	public final static String INSTALLATION_INFO_KEY = "installation";
	public final static String MEMORY_INFO_KEY = "memory";
	public final static String PROPS_INFO_KEY = "props";
	public final static String SYSTEM_INFO_KEY = "system";
	
	// server key/values
	public final static String SERVER_ID_KEY = "PortalSerialNumber";	
	public final static String CLUSTER_ID_KEY = "PortalClusterID";
	public final static String WEM_SERVER_ID_KEY = "WEMServerID";
	public final static String WEM_BASE_URL = "WEMBaseURL";
	
	// configuration metafile keys
	public final static String CONFIG_FILE_KEY = "Portal Configuration";
	public final static String CONFIG_PBD_KEY = "PortalBean Definitions";
	public final static String CONFIG_WEM_KEY = "WEM Configuration";
	public final static String CONFIG_TOMCAT_KEY = "Tomcat Configuration";
	public final static String CONFIG_WORKFLOW_KEY = "Workflow Definitions";

	// adapter info
	public final static String ADAPTER_PATH = "com/lannobex/portalspy/adapter/";
	/**
	 * VersionInfo appends this to ADAPTER_PATH to form the resource whose first line holds the
	 * adapter version.
	 */
	public final static String ADAPTER_VERSION = "adapter.version"; 
	/**
	 * Like ADAPTER_PATH, this has no leading slash and ends with one, as
	 * ClassLoader.getResourceAsStream names expect, so file names can be appended directly.
	 */
	public final static String WEMADAPTER_PATH = "com/lannobex/portalspy/wem/";
	/**
	 * Appended to WEMADAPTER_PATH to form the resource that holds the WEM adapter version.
	 */
	public final static String WEMADAPTER_VERSION = "wemadapter.version"; 
	public final static String ADAPTER_PARAM = "adapterver";
	/**
	 * A dotted package name, unlike the slash-separated resource paths above.
	 */
	public final static String DYNAMIC_PACKAGE_NAME = "com.lannobex.portalspy.adapter.server.dynamic";
	public final static String DEPLOYER_NAME = "Deployer";
	public final static String SERVLET_NAME = "Dispatcher";
	public final static String VAP_SYS_PATH = "/system/";
	
    // Site route modes
    public static final int SITE_MODE_EDIT = 0;
    public static final int SITE_MODE_VIEW = 1;
    public static final int SITE_MODE_ADMIN = 2;
    /**
     * "cmd /c start /min" launches the appended command in a new minimized window and returns
     * without waiting for it.
     */
    public static final String WIN_RESTART_PREFIX = "cmd /c start /min ";
	/**
	 * Begins with a dot, so it can be appended directly to a file name.
	 */
	public static final String BACKUP_EXTENSION = ".pre_portalspy";
	public static final String METRICS_MAP = "vignette_metrics_map.xml";
	public static final String METRICS_ENABLED_PROP = "metrics.enabled";
	public static final String METRICS_PERSIST_INT_PROP = "metrics.log.timeinterval";
	public static final String METRICS_PERSIST_THRESH_PROP = "metrics.log.threshold";
	public static final String METRICS_ENABLED_FIELD = "metrics_enabled";
	
	/**
	 * Leaves the root report element open after its namespace declarations, so attributes can go
	 * in before METRICS_START_TAGS_2 closes the start tag with ">\n". METRICS_END_TAGS closes the
	 * element.
	 */
	public static final String METRICS_START_TAGS_1 = "<?xml version=\"1.0\"?>\n<report xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n " +
			      "      xsi:schemaLocation=\"http://vendor.example report.xsd\"\n " +
			      "      xmlns=\"http://vendor.example\" ";
	public static final String METRICS_START_TAGS_2 = ">\n";
	public static final String METRICS_END_TAGS = "</report>";
	public static final String METRICS_ENABLED_TAG = "metricsEnabled";
	public static final String METRICS_INTERVAL_TAG = "reportInterval";
	public static final String METRICS_PERSIST_INT_TAG = "persistenceInterval";
	public static final String METRICS_PERSIST_THRESH_TAG = "persistenceThreshold";
	public static final String METRICS_NEXT_REPORT_TAG = "nextReport";
	
	/**
	 * Names are case-sensitive, and several kinds appear in more than one spelling, such as
	 * "portlets" and "Portlets". A name's index gives its place in the order.
	 */
	public static final List OBJECT_TYPE_ORDER = Arrays.asList(new String[] {"Truck", "SiteTruck", "Sites",
			                   "NavTruck", "navblocks", "Navigation Blocks", "Menus", "Menuitem File Assets", "Navigation Images", 
			                   "Pages", "portlets", "Portlets", "PortletType", "ModuleTypes", "Portlet", "Grids", 
			                   "styles", "Style Types", "Styles", "secondary", "Secondary Page Types", "Secondary Pages", "JSP Includes",
				               "Themes", "segments", "User Segments", "Segment", "services", "Services", "Service Types", "dpm", "DPM Overrides"});

	public static final int ADMIN_USER = 1;
	public static final int NON_ADMIN_USER = 0;
	/**
	 * -1 lies outside the two user levels, so it can mark that no user is present.
	 */
	public static final int NO_USER = -1;
}
