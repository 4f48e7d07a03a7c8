/*
 * Adds session setup from a key, credentials and two further settings, plus project listings for
 * all projects or one named project.
 */
package com.lannobex.portalspy.adapter.shared.copied;

import java.util.List;

public interface WEMMgmtAdapter
    extends WEMAdapter
{
    public void initSession(String key, String username, String password, String securePkg, String ticketDir) throws Exception;
    public List getProjectInfo(String projectName, boolean full) throws Exception;
    public List getProjectInfo() throws Exception;
}
