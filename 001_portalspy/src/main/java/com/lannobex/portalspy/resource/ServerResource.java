package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.adapter.shared.copied.WSAdapter;
import com.lannobex.portalspy.browser.Connection;
import com.lannobex.portalspy.framework.LogUtils;

/**
 * Defines a resource that has a server that can be managed
 * via some sort of adapter, including an optional restart script.
 *
 * @see WEMMgmtResource
 */

public interface ServerResource {

    /**
     * Returns false when no connection exists; it never opens one.
     */
    default boolean ping() {
        Connection connection = getConnection();
        return connection != null && connection.ping();
    }
	Connection getConnection();

	WSAdapter getAdapter();

	String getDisplayName();

	boolean isOpen();
	
	void close();

	String getUID();
	
	void setServerID(String serverID);
	
	String getServerID();
	
	void setRestartScript(String restartScript);
	
	String getRestartScript();
	
	boolean hasRestartScript();
	
	boolean isRestartScriptLocal();
	
	void setRestartScriptLocal(boolean value);	
	
	LogUtils.LogLevel getLogLevel();
}
