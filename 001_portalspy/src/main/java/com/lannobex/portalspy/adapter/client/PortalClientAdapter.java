/*
 * Client-side proxy for the portal adapter interface. Each operation packs its arguments into an
 * array, calls invokeWebService under the operation's name and casts the result to the declared
 * type. On failure it logs the cause and rethrows it wrapped in a RemoteException that names the
 * operation. invokeWebService uses the connection stored by the constructor, so a subclass such as
 * the browser variant supplies the transport. Metrics reports and export go through RetryHandler
 * instead of a single call, and export also waits to make its call until the returned stream is
 * first read.
 */
package com.lannobex.portalspy.adapter.client;

import com.lannobex.portalspy.adapter.shared.copied.PortalAdapter;
import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.UniquelyIdentifiable;
import com.lannobex.portalspy.adapter.shared.static015.WSConstants;
import com.lannobex.portalspy.browser.PortalConnection;
import com.lannobex.portalspy.browser.RemoteException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client-side implementation of PortalAdapter.
 *
 */
public class PortalClientAdapter extends ClientAdapter implements PortalAdapter
{
   private static final Log LOG = LogFactory.getLog(PortalClientAdapter.class);

   /**
    * Stream subclass for portal component export.
    */
   private class PortalExportStream extends InputStream
   {
      private String methodName;

      private Object[] args;

      private InputStream wrappedInputStream;

      /**
       * Constructor.
       * @param methodName The web service method name.
       * @param args The method args.
       */
      private PortalExportStream(final String methodName, final Object[] args)
      {
         this.methodName = methodName;
         this.args = args;
      }

      /**
       * Initialize the wrapped input stream.
       * @throws IOException
       */
      private void init() throws IOException
      {
         try
         {
            // The inner handler has to be created on the enclosing adapter instance, hence
            // PortalClientAdapter.this.new.
            RetryHandler<InputStream> handler = PortalClientAdapter.this.new RetryHandler<InputStream>(methodName, args);
            wrappedInputStream = handler.getRetval();
         }
         catch (Exception e)
         {
            LOG.error(e);
            // The full stack trace goes into the IOException message, so a caller that only sees
            // an IOException still gets the underlying cause.
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            throw new IOException("Component export failed. " + e.getClass().getName()
               + ": " + writer.toString());
         }
      }

      /**
       * {@inheritDoc}
       */
      public int read() throws IOException
      {
         // wrappedInputStream doubles as the initialized flag; if init throws it stays null, so
         // the next read tries the export again. Only the single-byte read is overridden, so the
         // inherited bulk reads go through it one byte at a time.
         if (wrappedInputStream == null)
         {
            init();
         }
         return wrappedInputStream.read();
      }
   }

   /**
    * Constructor.
    *
    * @param connection Connection to the portal server.
    */
   public PortalClientAdapter(final PortalConnection connection)
   {
      // Hands the adapter interface to the base class, then sets the inherited connection field
      // that invokeWebService relies on.
      super(PortalAdapter.class);
      this.connection = connection;
   }

   /**
    * {@inheritDoc}
    */
   public int echoInt(final int val) throws Exception
   {
      int retval = -1;
      try
      {
         // The Integer[] serves as the Object[] argument array, and the returned Integer is
         // unboxed into retval.
         retval = ((Integer) invokeWebService("echoInt", new Integer[] { val }));
         LOG.debug("Retrieved echoInt: " + retval);
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to get echoInt for " + val, e);
      }
      return retval;
   }

   /**
    * {@inheritDoc}
    */
   public List echoList(final int val) throws Exception
   {
      // The empty list is only an initial value; a failed call throws, so a caller never receives
      // it.
      List retval = Collections.EMPTY_LIST;
      try
      {
         retval = (List) invokeWebService("echoList", new Integer[] { val });
         LOG.debug("Retrieved echoList: " + retval);
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to get echoList for " + val, e);
      }
      return retval;
   }

   /**
    * {@inheritDoc}
    */ 
   public void setFile(final String path, final File file) throws RemoteException
   {
      // The extension is the text after the last dot, lowercased: "site/Home.JSP" gives "jsp", and
      // a path without a dot yields the whole path lowercased.
      String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
      // Files with a listed text extension are read into a string and sent through setTextFile;
      // all others go to the server as the raw File argument.
      if (WSConstants.TEXT_FILE_EXTENSIONS.contains(extension))
      {
         try
         {
            setTextFile(path, FileUtils.textFileToString(file.getCanonicalPath()));
         }
         catch (IOException e)
         {
            throw new RemoteException("Could not set file " + file.getName() + " as text", e);
         }
      }
      else
      {
         try
         {
            invokeWebService("setFile", new Object[] { path, file });
         }
         catch (Exception e)
         {
            LOG.error(e);
            throw new RemoteException("Failed to set file " + path, e);
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   public FileInfo getFileInfo(final String path) throws Exception
   {
      FileInfo retval = null;
      try
      {
         retval = (FileInfo) invokeWebService("getFileInfo", new Object[] { path });
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to find file " + path, e);
      }
      return retval;
   }

   /**
    * {@inheritDoc}
    */
   public String getMetricsReport() throws RemoteException
   {
      String report = null;
      try
      {
         // Passes null args because the metrics report takes no parameters.
         RetryHandler<String> handler = new RetryHandler<String>("getMetricsReport", null);
         report = handler.getRetval();
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to retrieve metrics report.", e);
      }
      // A null from the handler is treated as the retries having run out, not as an empty report.
      if (report == null)
      {
         throw new RemoteException("Maximum retries exceeded. Metrics report request timed out.");
      }
      return report;
   }

   /**
    * {@inheritDoc}
    */
   public String getMetricsReportSince(Date since) throws RemoteException
   {
      String report = null;
      // since is wrapped as the single element of the argument array.
      Date[] args = new Date[] { since };
      try
      {
         RetryHandler<String> handler = new RetryHandler<String>("getMetricsReportSince", args);
         report = handler.getRetval();
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to retrieve metrics report.", e);
      }
      if (report == null)
      {
         throw new RemoteException("Maximum retries exceeded. Metrics report request timed out.");
      }
      return report;
   }

   /**
    * {@inheritDoc}
    */
   public InputStream getFileStream(final String path) throws Exception
   {
      InputStream stream;
      try
      {
         // With the browser adapter, an InputStream return type makes the downloaded file come
         // back as a FileInputStream.
         stream = (InputStream) invokeWebService("getFileStream", new Object[] { path });
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to get file stream " + path, e);
      }
      return stream;
   }

   /**
    * {@inheritDoc}
    */
   public InputStream export(final UniquelyIdentifiable[] uids) throws Exception
   {
      // uids is wrapped in an outer array so the whole array travels as one argument instead of
      // being spread into several; the call itself waits until the stream is read.
      return new PortalExportStream("export", new UniquelyIdentifiable[][] { uids });
   }

   /**
    * {@inheritDoc}
    */
   public AssetInfo duplicate(String uid) throws Exception
   {
      AssetInfo copy;
      try
      {
         copy = (AssetInfo) invokeWebService("duplicate", new Object[] { uid });
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to retrieve duplicate copy.", e);
      }
      return copy;
   }

   /**
    * {@inheritDoc}
    */
   public void setMetricsEnabled(boolean enabled) throws Exception
   {
      try
      {
         // enabled is autoboxed into the argument array, as are the int parameters of the setters
         // below.
         invokeWebService("setMetricsEnabled", new Object[] { enabled });
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to set metrics enabled: " + enabled, e);
      }
   }

   /**
    * {@inheritDoc}
    */
   public void setMetricsPersistence(int interval, int threshold) throws Exception
   {
      try
      {
         invokeWebService("setMetricsPersistence", new Object[] { interval, threshold });
         LOG.debug("setMetricsPersistence call completed.");
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to set metrics persistence: "
            + interval + " / " + threshold, e);
      }
   }

   /**
    * {@inheritDoc}
    */
   public void setPortalProperty(String name, String value) throws Exception
   {
      try
      {
         invokeWebService("setPortalProperty", new Object[] { name, value });
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to set portal property " + name + "=" + value, e);
      }
   }

   /**
    * {@inheritDoc}
    */
   public int getLogLevel() throws Exception
   {
      int level = 0;
      try
      {
         level = (Integer) invokeWebService("getLogLevel", new Object[] { });
         LOG.debug("Retrieved portal log level: " + level);
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to get log level " + level, e);
      }
      return level;
   }

   /**
    * {@inheritDoc}
    */
   public void setLogLevel(int level) throws Exception
   {
      try
      {
         invokeWebService("setLogLevel", new Object[] { level });
         LOG.debug("setLogLevel call completed.");
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to set log level: " + level, e);
      }
   }

   /**
    * {@inheritDoc}
    */
   public String diag(final String methodName) throws Exception
   {
      String output = "";
      try
      {
         output = (String) invokeWebService("diag", new Object[] { methodName });
         LOG.debug("Diag result for " + methodName + ": " + output);
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to get diag output", e);
      }
      return output;
   }

   /**
    * {@inheritDoc}
    */
   public void resetCache() throws Exception
   {
      try
      {
         invokeWebService("resetCache", null);
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to reset cache", e);
      }
   }
   /**
    * {@inheritDoc}
    */
   public String echo(final String message) throws RemoteException
   {
      try
      {
         return (String) invokeWebService("echo", new Object[] { message });
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to retrieve echo message.", e);
      }
   }

   /**
    * {@inheritDoc}
    */
   public long[] getPropertiesSetChecksums(String[] propertySetIDs) throws RemoteException 
   {
      try
      {
         // The result is cast straight to long[], so anything other than a primitive long array
         // fails the cast and is wrapped into the RemoteException below.
         return (long[]) invokeWebService("getPropertiesSetChecksums", new Object[] { propertySetIDs });
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Could not retrieve propertyset checksums.", e);
      }
   }

   /**
    * {@inheritDoc}
    */
   public String getPropertiesSetAsText(String categoryName) throws RemoteException
   {
      try
      {
         return (String) invokeWebService("getPropertiesSetAsText", new Object[] { categoryName });
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Could not retrieve properties set as text.", e);
      }
   }

   /**
    * {@inheritDoc}
    */
   public void setPropertiesSetFromText(String categoryName, String propertiesTxt) throws RemoteException
   {
      try
      {
         invokeWebService("setPropertiesSetFromText", new Object[] { categoryName, propertiesTxt });
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Could not set properties set from text.", e);
      }
   }
   
   /**
    * {@inheritDoc}
    */
   public List getDependencyInfo(String siteUID, String navUID, boolean recurse) throws Exception
   {
      try
      {
         // recurse is autoboxed and sent as the third argument after the two UIDs.
         List dependencyInfo = (List) invokeWebService("getDependencyInfo", new Object[] { siteUID, navUID, recurse });
         return dependencyInfo;
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to retrieve dependency info.", e);
      }
   }

   /**
    * {@inheritDoc}
    */
   public void updateAdapter(File update, String version) throws Exception
   {
      try
      {
         // Both updateAdapter overloads use the same service name and differ only by the trailing
         // fullUpdate argument, so the name alone does not say which one is meant.
         invokeWebService("updateAdapter", new Object[] { update, version });
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Could not install adapter update.", e);
      }
   }

   /**
    * {@inheritDoc}
    */
   public void updateAdapter(File update, String version, boolean fullUpdate) throws Exception
   {
      try
      {
         invokeWebService("updateAdapter", new Object[] { update, version, fullUpdate });
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Could not install adapter update.", e);
      }
   }

   /**
    * {@inheritDoc}
    */
   public Map getAssetInfo() throws Exception
   {
      try
      {
         // The Map is returned exactly as the server sent it; its key and value types are not
         // checked here.
         Map assetInfo = (Map) invokeWebService("getAssetInfo", null);
         return assetInfo;
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to retrieve server asset info.", e);
      }
   }

   /**
    * {@inheritDoc}
    */
   public List getAssetInfoForType(String type) throws Exception
   {
      try
      {
         List portalAssetInfo = (List) invokeWebService("getAssetInfoForType", new Object[] { type });
         return portalAssetInfo;
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to retrieve portal info.", e);
      }
   }

}
