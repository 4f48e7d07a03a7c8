package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.UniquelyIdentifiable;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implementers of this interface handle managing the portal environment.
 *
 */
public interface PortalAdapter extends WSAdapter {

   // A defaults property name
   public static final String SERVER_DEFAULTS = "defaults";
   public static final String SYNC_TOKEN = ".vgn-admin-sync-token";

   /**
    * Asset information keyed for the whole configuration. The typed variant returns only the
    * assets of one type.
    */
   public Map getAssetInfo() throws Exception;

   public List getAssetInfoForType(String assetType) throws Exception;

   public void setFile(String path, File file) throws Exception;

   public InputStream getFileStream(String path) throws Exception;

   public FileInfo getFileInfo(String path) throws Exception;

   public String getMetricsReport() throws Exception;

   public String getMetricsReportSince(Date date) throws Exception;

   public void setMetricsEnabled(boolean b) throws Exception;

   /**
    * Limits stored metrics reports both by count and by age in days.
    */
   public void setMetricsPersistence(int maxPersistedReports, int maxAgeInDays) throws Exception;

   // set the underlying portal properties. name=value pairs
   public void setPortalProperty(String name, String value) throws Exception;

   public int getLogLevel() throws Exception;

   public void setLogLevel(int level) throws Exception;

   // determines the status of various portal services
   public String diag(String feature) throws Exception;

   // resets the cache
   public void resetCache() throws Exception;

   // simply echos a string back to the client
   public String echo(String echo) throws Exception;

   /**
    * Exports items from the target repo.
    */
   public InputStream export(UniquelyIdentifiable[] uid) throws Exception;

   /**
    * Gets the checksums for properties set files.
    *
    * @param propFiles properties filenames without extension.
    * @return checksum values.
    */
   public long[] getPropertiesSetChecksums(String[] propFiles) throws Exception;

   /**
    * Reads and writes a properties set as text. The name is given without its extension, as for
    * the checksum call.
    */
   public String getPropertiesSetAsText(String propFile) throws Exception;

   public void setPropertiesSetFromText(String propFile, String propText) throws Exception;


   public List echoList(int n) throws Exception;


   public int echoInt(int n) throws Exception;

   /**
    * Updates the adapter service to a new version, optionally forcing
    * the update.
    */
   public void updateAdapter(File adapter, String newName, final boolean force) throws Exception;

   /**
    * Dependencies of one asset. Assets of excludeType are left out, and recurse follows
    * dependencies transitively.
    */
   public List getDependencyInfo(String assetUid, String excludeType, boolean recurse) throws Exception;

   /**
    * Overload without the force flag.
    */
   public void updateAdapter(File adapter, String newName) throws Exception;
}
