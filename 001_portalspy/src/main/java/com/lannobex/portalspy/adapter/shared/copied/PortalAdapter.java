/*
 * Declares, with no implementation, the portal-side operations layered on WSAdapter: asset
 * listings, single-file upload and streaming, metrics reports and retention, portal and log-level
 * settings, property sets read and written as text, echo calls, exports of identified objects, and
 * adapter redeployment from a WAR file. Every method declares throws Exception, so callers handle
 * any failure generically.
 */
package com.lannobex.portalspy.adapter.shared.copied;

import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.UniquelyIdentifiable;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface PortalAdapter
    extends WSAdapter
{
    public static final String SERVER_DEFAULTS = "defaults";
    public static final String SYNC_TOKEN = ".vgn-admin-sync-token";
    
    /**
     * Raw Map and List types are used throughout, so element types are not checked at compile time
     * and callers cast what they read.
     */
    public Map getAssetInfo() throws Exception;
    public List getAssetInfoForType(String type) throws Exception;
    public void setFile(String objID, File file) throws Exception;
    public InputStream getFileStream(String filePath) throws Exception;
    public FileInfo getFileInfo(String filePath) throws Exception;
    
    public String getMetricsReport() throws Exception;
    public String getMetricsReportSince(Date cutoff) throws Exception;
    public void setMetricsEnabled(boolean flag) throws Exception;
    public void setMetricsPersistence(int days, int maxEvents) throws Exception;
    
    public void setPortalProperty(String key, String value) throws Exception;

    public int getLogLevel() throws Exception;
    public void setLogLevel(int level) throws Exception;

    public String diag(String msg) throws Exception;
    
    public void resetCache() throws Exception;

    public String echo(String msg) throws Exception;

    public InputStream export(UniquelyIdentifiable[] objects) throws Exception;
    
    public long[] getPropertiesSetChecksums(String[] param) throws Exception;

    public String getPropertiesSetAsText(String path) throws Exception;
    public void setPropertiesSetFromText(String path, String data) throws Exception;

    public List echoList(int length) throws Exception;
    public int echoInt(int value) throws Exception;
    
    /**
     * This updateAdapter overload adds an installWebApp flag to the two-argument form, and
     * getDependencyInfo here adds a scope argument to the two WSAdapter forms.
     */
    public void updateAdapter(File warFile, String contextPath, boolean installWebApp) throws Exception;
    public List getDependencyInfo(String objectID, String scope, boolean recurse) throws Exception;

    public void updateAdapter(File warFile, String contextPath) throws Exception;
}
