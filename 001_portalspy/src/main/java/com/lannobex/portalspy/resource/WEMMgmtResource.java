package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.adapter.client.WEMMgmtClientAdapter;
import com.lannobex.portalspy.adapter.shared.copied.WEMMgmtAdapter;
import com.lannobex.portalspy.browser.RemoteException;
import com.lannobex.portalspy.browser.WEMConnection;
import com.lannobex.portalspy.browser.WEMMgmtConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages a Web Experience Management Appserver administration connection.
 */
public class WEMMgmtResource
	extends WEMResource
    implements ServerResource {
	private static final long serialVersionUID = 1L;
	private static final transient Log LOG = LogFactory.getLog(WEMMgmtResource.class);
	
	private String wemServer;
	private String adminServer;
	
	/**
	 * Creates a managed Web Experience Management resource
	 * 
	 * @param displayName A display name
	 * @param appServerURL An app server URL
	 * @param appServerUser An app server username
	 * @param appServerPassword An app server password
	 * @param wemUser A WEM username
	 * @param wemPassword A WEM password
	 * @param adminServer The management server name
	 * @param wemServer The WEM server name
	 */
	public WEMMgmtResource(
		String displayName,
		String appServerURL,
		String appServerUser,
		String appServerPassword,
		String wemUser,
		String wemPassword,
		String adminServer,
		String wemServer
	) {
		super(displayName, appServerURL, appServerUser, appServerPassword, wemUser, wemPassword);
		this.adminServer = adminServer;
		this.wemServer = wemServer;
	}
	
	/**
	 * Gets the management server.
	 * @return The management server name
	 */
	public String getAdminServer() {
		return adminServer;
	}
	
	/**
	 * Sets the management server.
	 * @param adminserver The management server name
	 */
	public void setAdminServer(String adminserver)
	{	
		this.adminServer = adminserver; 
	}
	
	/**
	 * Gets the WEM management web server
	 * @return The WEM server name
	 */
	public String getWEMServer() {
		return wemServer;
	}
	
	/**
	 * Sets the WEM management web server
	 * @param wemserver The WEM server name
	 */
	public void setWEMServer(String wemserver)
	{	
		this.wemServer = wemserver; 
	}
	
	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.PortalResource#open()
	 */
	@Override
	public WEMConnection open()
		throws ResourceException {
		// An existing connection is reused; the adapter is only built on the first open.
		WEMConnection connection =  getConnection();
		LOG.debug("WEMResource.open() called. Connection: " + connection);
		if (connection == null) {
			// open a connection
			try {
				// The connection is stored before the adapter that wraps it. If the constructor
				// throws, neither is stored and open stays false.
				connection = new WEMMgmtConnection(this);
				setConnection(connection);
				setAdapter(new WEMMgmtClientAdapter(connection));
			} catch (RemoteException pe) {
				LOG.error(pe);
				throw new ResourceException(pe);
			}
			open = true;
		}
		return connection;
	}

	/**
	 * Returns the app console URL built from the WEM base URL.
	 * @return The WEM base URL followed by /AppConsole
	 */
	public String getAppConsoleURL() {
		return getWEMBaseURL() + "/AppConsole";
	}
	
	@Override
	public void initializeServer() throws RemoteException {
		// The superclass call must come first. It fails if no adapter is set, and it loads the
		// server id and base URL.
		super.initializeServer();
		try {
			// Argument order is WEM credentials, then app server credentials, then the management
			// server name.
			getAdapter().initSession(getUsername(), getPassword(), getAppServerUser(), getAppServerPassword(),
				adminServer
			);
		} catch (Exception e) {
			// Any failure, checked or runtime, reaches callers as a RemoteException.
			throw new RemoteException(e);
		}
	}

    @Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("Admin Server: " + adminServer + "\n");
		sb.append("WEM Server: " + wemServer + "\n");
		return sb.toString();
	}

	@Override
	public WEMMgmtAdapter getAdapter() {
		// Throws ClassCastException if the stored adapter is not a WEMMgmtAdapter.
		return (WEMMgmtAdapter) super.getAdapter();
	}

	/**
	 * This overload accepts only management adapters.
	 */
	protected void setAdapter(WEMMgmtAdapter adapter) {
		super.setAdapter(adapter);
	}
}
