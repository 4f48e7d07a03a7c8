package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

/**
 * Implementers of this interface provide WEM-level services.
 *
 */
public interface WEMAdapter extends WSAdapter {

   /**
    * The name and the repository path of the generic resource are separate constants used
    * together.
    */
   public static final String GENERIC_RESOURCE_NAME = "VgnExtTemplating Generic Resource";
   public static final String GENERIC_RESOURCE_PATH = "/Generic/VgnExtTemp/Generic/DATA";

   /**
    * Expires objects from the WEM cache based on the values of the passed
    * in items.
    */
   public void expireFromCache(String[] items) throws Exception;

}
