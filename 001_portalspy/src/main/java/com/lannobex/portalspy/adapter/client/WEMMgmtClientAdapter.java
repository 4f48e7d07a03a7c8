/*
 * Adds session setup and project listing to the WEM client adapter, calling a web service for each
 * and wrapping every failure in a RemoteException after logging it.
 */
package com.lannobex.portalspy.adapter.client;

import com.lannobex.portalspy.adapter.shared.copied.WEMMgmtAdapter;
import com.lannobex.portalspy.browser.RemoteException;
import com.lannobex.portalspy.browser.WEMConnection;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WEMMgmtClientAdapter extends WEMClientAdapter implements WEMMgmtAdapter
{
   private static final Log LOG = LogFactory.getLog(WEMMgmtClientAdapter.class);

   public WEMMgmtClientAdapter(final WEMConnection connection)
   {
      super(connection);
   }

   /**
    * {@inheritDoc}
    */
   public void initSession(String cmsUser, String cmsPassword, String adminUser, String adminPassword, String adminServer) throws Exception
   {
      try
      {
         // The five values go as positional arguments in the same order as the parameters, so that
         // order has to be kept.
         invokeWebService("initSession", new Object[] {cmsUser, cmsPassword, adminUser, adminPassword, adminServer});
      }
      catch(Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to initialize session!", e);
      }
   }

   /**
    * {@inheritDoc}
    */
   public List getProjectInfo(String projectID, boolean recurse) throws Exception
   {
      try
      {
         // projectID and recurse are sent as two arguments; the no-argument overload below uses
         // the same service name.
         List retval = (List) invokeWebService("getProjectInfo", new Object[] {projectID, recurse});
         return retval;
      }
      catch(Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to get project/folder info!", e);
      }
   }

   /**
    * {@inheritDoc}
    */
   public List getProjectInfo() throws Exception
   {
      try
      {
         // Same service name as the two-argument version, told apart only by sending null instead
         // of an argument array.
         List retval = (List) invokeWebService("getProjectInfo", null);
         return retval;
      }
      catch(Exception e)
      {
         LOG.error(e);
         throw new RemoteException("Failed to get project/folder info!", e);
      }
   }

}
