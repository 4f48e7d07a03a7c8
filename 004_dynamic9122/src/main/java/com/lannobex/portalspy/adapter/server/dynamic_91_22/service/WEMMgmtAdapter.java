package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import java.util.List;

/**
 * Adds content-management calls to the WEM cache services. The no-argument getProjectInfo covers
 * all projects.
 */
public interface WEMMgmtAdapter extends WEMAdapter {

   /**
    * Initializes a local administrative session to allow for Content Management.
    */
   public void initSession(String username, String password, String wemHost,
                           String httpPort, String httpsPort) throws Exception;

   /**
    * Returns the ProjectInformation for the provided project.
    * @return List of ProjectInfo objects
    */
   public List getProjectInfo(String projectName, boolean includeCMAttrs) throws Exception;

   /**
    * Returns the ProjectInformation for the projects.
    * @return List of ProjectInfo objects
    */
   public List getProjectInfo() throws Exception;
}
