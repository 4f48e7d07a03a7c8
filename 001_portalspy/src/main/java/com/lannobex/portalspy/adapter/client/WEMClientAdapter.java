/*
 * Client-side proxy for the WEM adapter built on the shared ClientAdapter base. Cache expiry is
 * forwarded to the server, the log level is a constant, and duplicate does nothing. Text files
 * whose path ends in content.xml are reformatted after download.
 */
package com.lannobex.portalspy.adapter.client;

import com.lannobex.portalspy.adapter.shared.copied.WEMAdapter;
import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.browser.RemoteException;
import com.lannobex.portalspy.browser.WEMConnection;
import com.lannobex.portalspy.framework.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WEMClientAdapter extends ClientAdapter implements WEMAdapter
{
   private static final Log LOG = LogFactory.getLog(WEMClientAdapter.class);


   public WEMClientAdapter(final WEMConnection connection)
   {
      super(WEMAdapter.class);
      this.connection = connection;
   }

   /**
    * {@inheritDoc}
    */
   public int getLogLevel() throws Exception
   {
      return 5; // fixed level, not queried from the server
   }

   /**
    * {@inheritDoc}
    */
   public AssetInfo duplicate(String uid) throws Exception
   {
      // not supported for WEM
      return null;
   }

   /**
    * {@inheritDoc}
    */
   public void expireFromCache(String[] ids) throws Exception
   {
      try
      {
         // The whole ids array is the single argument, so expiring several ids takes one call.
         invokeWebService("expireFromCache", new Object[] { ids });
      }
      catch (Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Could not expire cache.", e);
      }
   }
   
   /**
    * {@inheritDoc}
    */
   public String getTextFile(final String path) throws RemoteException
   {
      String retval = super.getTextFile(path);
      // Matches any path ending in content.xml, including names such as mycontent.xml; only those
      // results go through prettifyXML.
      if (path.endsWith("content.xml"))
      {
         retval = StringUtils.prettifyXML(retval);
      }
      return retval;
   }
}
