/*
 * Extends WSAdapter with a call taking an array of object IDs, plus fixed name and path strings
 * that FileInfo uses for a generic resource.
 */
package com.lannobex.portalspy.adapter.shared.copied;

public interface WEMAdapter
    extends WSAdapter
{
    public static final String GENERIC_RESOURCE_NAME = "VgnExtTemplating Generic Resource";
    public static final String GENERIC_RESOURCE_PATH = "/Generic/VgnExtTemp/Generic/DATA";
    
    public void expireFromCache(String[] objectIDs) throws Exception;
}
