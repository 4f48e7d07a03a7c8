/*
 * Holds two process-wide version numbers, one for the portal adapter and one for the WEM adapter,
 * and builds installer archive paths from them. The static block reads each number from the first
 * line of a classpath resource when the class loads, and keeps 1.0 if the resource is absent or
 * unreadable. The setters only raise a version and then notify the listeners registered on the
 * shared PropertyChangeSupport. Each path getter reads the current value, so paths follow any
 * raise. numericPortalVersion turns a dotted portal version string into a double.
 */
package com.lannobex.portalspy.adapter.shared.static015;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/*
 * VersionInfo reads the adapter version files and builds the
 * paths of the matching installer archives.
 */
public class VersionInfo {

	private static double version = 1.0;
	private static double wemversion = 1.0;
	private static final String ADAPTER_PREFIX = "portal_adapter";
	private static final String UPDATE_PREFIX = "portal_adapter_update";
	private static final String TOMCAT_ADAPTER_PREFIX = "tomcat_adapter";
	private static final String TOMCAT_DEPLOYER_PREFIX = "tomcat_deployer";
	private static final String WEM_ADAPTER_PREFIX = "wem_adapter";
	private static final String WEM_DEPLOYER_PREFIX = "wem_deployer";
	/**
	 * The event source is a bare Object because all state is static. Listeners are shared by all
	 * callers in the class loader.
	 */
	private static PropertyChangeSupport pcs = new PropertyChangeSupport(new Object());

	static {
		String path = WSConstants.ADAPTER_PATH + WSConstants.ADAPTER_VERSION;
		String wempath = WSConstants.WEMADAPTER_PATH + WSConstants.WEMADAPTER_VERSION;
		InputStream adapterVerStream = VersionInfo.class.getClassLoader().getResourceAsStream(path);
		InputStream wemAdapterVerStream = VersionInfo.class.getClassLoader().getResourceAsStream(wempath);
		BufferedReader reader = (adapterVerStream != null) ? new BufferedReader(new InputStreamReader(adapterVerStream)) : null;
		BufferedReader wemreader = (wemAdapterVerStream != null) ? new BufferedReader(new InputStreamReader(wemAdapterVerStream)) : null;
		try {
			// A first line of "2.5" gives 2.5. A parse failure on the adapter file jumps past the
			// WEM read, leaving wemversion at 1.0.
			if (reader != null) version = Double.valueOf(reader.readLine()).doubleValue();
			if (wemreader != null) wemversion = Double.valueOf(wemreader.readLine()).doubleValue();
			
		} catch (Exception e) {
			// Just use anything we found up to this point.
		} finally {
			try {
				if (reader != null) reader.close();
				if (wemreader != null) wemreader.close();
			} catch (Exception ignore) {
			}
		}
	}
	
	public static void addListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}
	
	public static void removeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}
	
	public static double getAdapterVersion() {
		return version;
	}

	public static void setAdapterVersion(double ver) {
		// A value less than or equal to the current one is ignored and fires no event. Old and new
		// values are sent as strings under "adapterVersion".
		if (ver > version) {
			String oldVer = String.valueOf(version);
			version = ver;
			pcs.firePropertyChange("adapterVersion", oldVer, String.valueOf(version));
		}
	}

	public static double getWEMAdapterVersion() {
		return wemversion;
	}
	
	public static void setWEMAdapterVersion(double ver) {
		if (ver > wemversion) {
			String oldVer = String.valueOf(wemversion);
			wemversion = ver;
			pcs.firePropertyChange("wemAdapterVersion", oldVer, String.valueOf(wemversion));
		}
	}
	
	public static String getWEMAdapterSuffix() {
		// Version 2.5 gives "_2_5". Version 3.0 gives "_3_0", because Double's string form keeps
		// ".0".
		return '_' + String.valueOf(getWEMAdapterVersion()).replace('.','_');
	}
	
	public static String getAdapterSuffix() {
		return '_' + String.valueOf(getAdapterVersion()).replace('.','_');
	}

	public static String getUpdatePath() {
		// With version 2.5 this yields
		// "com/lannobex/portalspy/adapter/portal_adapter_update_2_5.car".
		return WSConstants.ADAPTER_PATH + UPDATE_PREFIX + getAdapterSuffix() + ".car";
	}
	
	public static String getAdapterPath() {
		return WSConstants.ADAPTER_PATH + ADAPTER_PREFIX + getAdapterSuffix() + ".car";
	}
	
	public static String getTomcatAdapterPath() {
		// The Tomcat and WEM archives use the WEM version under WEMADAPTER_PATH; at 1.0 this is
		// ".../wem/tomcat_adapter_1_0.jar".
		return WSConstants.WEMADAPTER_PATH + TOMCAT_ADAPTER_PREFIX + getWEMAdapterSuffix() + ".jar";
	}
	
	public static String getTomcatDeployerPath() {
		return WSConstants.WEMADAPTER_PATH + TOMCAT_DEPLOYER_PREFIX + getWEMAdapterSuffix() + ".war";
	}
	
	public static String getWEMAdapterPath() {
		return WSConstants.WEMADAPTER_PATH + WEM_ADAPTER_PREFIX + getWEMAdapterSuffix() + ".war";
	}
	
	public static String getWEMDeployerPath() {
		return WSConstants.WEMADAPTER_PATH + WEM_DEPLOYER_PREFIX + getWEMAdapterSuffix() + ".war";
	}
	
	public static double numericPortalVersion(String portalVersion) {
	
		// A dot is kept only after the first token and the rest are joined. So "7.2.1" becomes
		// "7.21" (7.21), "7.1" becomes 7.1, and "7" becomes "7.", which parses to 7.0. An empty
		// string leaves "" and throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(portalVersion,".");
		String convertedVersion = "";

		int i = 0;
	
		while (st.hasMoreTokens()) {
			convertedVersion += st.nextToken();
			
			if (i == 0) 
				convertedVersion += ".";
			
			i++;
		}
	
		return new Double(convertedVersion);
	}

	/**
	 * Prints the three conversions traced above as a quick manual check.
	 */
	public static void main(String[] args) throws Exception {
		String version = "7.2.1";
		System.out.println("Before: " + version);
		System.out.println("After: " + numericPortalVersion(version));
		
		version = "7.1";
		System.out.println("Before: " + version);
		System.out.println("After: " + numericPortalVersion(version));
		
		version = "7";
		System.out.println("Before: " + version);
		System.out.println("After: " + numericPortalVersion(version));
	}
}
