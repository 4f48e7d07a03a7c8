package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.adapter.shared.copied.WEMAdapter;
import com.lannobex.portalspy.browser.RemoteException;
import com.lannobex.portalspy.browser.WEMConnection;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.framework.CryptoUtils;
import com.lannobex.portalspy.framework.LogUtils;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines a managed Web Experience Management appserver connection.
 * Such connections are not SSO based but have a standard portal
 * resource structure for their opening and closing.
 */
abstract public class WEMResource
	extends PortalResource<WEMConnection>
    implements ServerResource {
	private static final long serialVersionUID = 1L;
	private static final transient Log LOG = LogFactory.getLog(WEMResource.class);
	
	/**
	 * Connection and adapter are not serialized, so both are null until open() runs again.
	 */
	private transient WEMConnection connection;
	private transient WEMAdapter adapter;
	private String wemBaseURL;
	private String wemUser;
	/**
	 * Both passwords are held only in encrypted form; the getters decrypt on each call.
	 */
	private String wemPassword;
	private String appServerURL;
	private String appServerUser;
	private String appServerPassword;
	private String restartScript;
	/**
	 * A restart script is treated as local unless set otherwise.
	 */
	private boolean restartScriptLocal = true;
	/**
	 * Not serialized. Refreshed by initializeServer; logLevel falls back to DEBUG until the server
	 * reports one.
	 */
	private transient String serverID;
	private transient LogUtils.LogLevel logLevel = LogUtils.LogLevel.DEBUG;
	/**
     * default constructor for serialization.
     */
    public WEMResource() {
        // Every constructor ends at the full one, so a null display name and all-null settings are
        // accepted.
        this(null);
    }

    /**
     * constructor that takes a display name.
     * @param displayName the resource's display name
     */
    public WEMResource(String displayName) {
        this(displayName, null, null, null, null, null);
    }
	
	/**
	 * Creates a managed Web Experience Management resource
	 * 
	 * @param displayName A display name
	 * @param appServerURL An app server URL
	 * @param appServerUser An app server username
	 * @param appServerPassword An app server password
	 * @param wemUser A WEM username
	 * @param wemPassword A WEM password
	 */
	public WEMResource(
		String displayName,
		String appServerURL,
		String appServerUser,
		String appServerPassword,
		String wemUser,
		String wemPassword
    ) {
		super(displayName);
		this.appServerURL = appServerURL;
		this.appServerUser = appServerUser;
		this.wemUser = wemUser;		
		// Going through the setters encrypts the passwords. Assigning the fields directly would
		// store plain text that the getters would then try to decrypt.
		setPassword(wemPassword);
		setAppServerPassword(appServerPassword);
	}

	/**
	 * Gets the app server password
	 * 
	 * @return An app server password
	 */
	public String getAppServerPassword() {
		// A null password stays null rather than being passed to decrypt.
		return appServerPassword != null ? CryptoUtils.decrypt(appServerPassword) : null;
	}

	/**
	 * Sets the app server password
	 * @param password An app server password
	 */
	public void setAppServerPassword(String password) {
		appServerPassword = password != null ? CryptoUtils.encyrpt(password) : null;
	}
	
	/**
	 * Get's the WEM admin password
	 * @return the WEM admin password
	 */
	public String getPassword() {
		return wemPassword != null ? CryptoUtils.decrypt(wemPassword) : null;
	}
	
	/**
	 * Sets the WEM admin password
	 * @param password WEM admin password
	 */
	public void setPassword(String password) {
		wemPassword = password != null ? CryptoUtils.encyrpt(password) : null;
	}
	
	/**
	 * Gets the app server URL
	 * 
	 * @return An app server URL
	 */
	public String getAppServerURL() {
		return appServerURL;
	}
	
	/**
	 * Get's the Appserver base URL for this WEM server
	 * @return the WEM base URL
	 */
	public String getWEMBaseURL() {
		return wemBaseURL;
	}

	/**
	 * Sets the WEM base URL
	 * @param wemBaseURL A WEM base URL
	 */
	public void setWEMBaseURL(String wemBaseURL) {
		this.wemBaseURL = wemBaseURL;
	}

	/**
	 * Sets the app server URL
	 * 
	 * @param appServerURL An app server URL
	 */
	public void setAppServerURL(String appServerURL) {
		this.appServerURL = appServerURL;
	}



	/**
	 * Gets the WEM admin username
	 * 
	 * @return A WEM username
	 */
	public String getUsername() {
		return wemUser;
	}
	
	
	/**
	 * Sets the WEM admin username
	 * 
	 * @param username A WEM username
	 */
	public void setUsername(String username) {
		this.wemUser = username;
	}

	/**
	 * Gets the app server username
	 * 
	 * @return An app server username
	 */
	public String getAppServerUser() {
		return appServerUser;
	}
	
	/**
	 * Sets the app server username
	 * 
	 * @param appServerUser An app server username
	 */
	public void setAppServerUser(String appServerUser) {
		this.appServerUser = appServerUser;
	}

	@Override
	public WEMAdapter getAdapter() {
		return adapter;
	}

	protected void setAdapter(WEMAdapter adapter) {
		this.adapter = adapter;
	}

	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.ServerResource#getServerID()
	 */
	@Override
	public String getServerID() {
		return serverID;
	}

	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.ServerResource#setServerID(java.lang.String)
	 */
	@Override
	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.ServerResource#getRestartScript()
	 */
	@Override
	public String getRestartScript() {
		return restartScript;
	}

	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.ServerResource#setRestartScript(java.lang.String)
	 */
	@Override
	public void setRestartScript(String restartScript) {
		this.restartScript = restartScript;
	}

	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.ServerResource#hasRestartScript()
	 */
	@Override
	public boolean hasRestartScript() {
		// Any non-null value counts, including an empty string.
		return restartScript != null;
	}

	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.ServerResource#isRestartScriptLocal()
	 */
	@Override
	public boolean isRestartScriptLocal() {
		return restartScriptLocal;
	}

	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.ServerResource#setRestartScriptLocal(boolean)
	 */
	@Override
	public void setRestartScriptLocal(boolean restartScriptLocal) {
		this.restartScriptLocal = restartScriptLocal;
	}
	
	/**
	 * Initialize the adapter connection with the server
	 * @throws RemoteException if it can't connct...
	 */
	public void initializeServer()
		throws RemoteException {
		// open() must have set the adapter first.
		if (adapter == null)
			throw new RemoteException("Failed to load web service adapter",
				new NullPointerException());
		Map<String, Object> installInfo;
		Map<String, String> systemInfo;
		try {			
			Map serverInfo = adapter.getServerInfo();
			// Copied into a TreeMap so the debug dump is sorted by key. A missing "installation"
			// entry makes the constructor throw, and that is wrapped below.
			installInfo = new TreeMap<String, Object>((Map)serverInfo.get("installation"));
			systemInfo = (Map)serverInfo.get("system");
		} catch (Exception e) {
			throw new RemoteException(e);
		}
		// Set only after the fetch succeeds, so a failed fetch leaves the previous id and base URL
		// in place.
		setServerID((String)installInfo.get("WEMServerID"));
		setWEMBaseURL((String)installInfo.get("WEMBaseURL"));
		String loglevel = systemInfo.get("portalspy.loglevel");
		if (loglevel != null) {
			// The value must be an integer string. Anything else throws NumberFormatException,
			// which is not wrapped in RemoteException.
			logLevel = LogUtils.getLogLevel(Integer.parseInt(loglevel));
		}
		
		// dump the connection data
		LOG.debug("Connected to WEM server...");
		for (Map.Entry<String, Object> entry : installInfo.entrySet()) {
			LOG.debug("\t" + entry.getKey() + ": " + entry.getValue());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.ServerResource#getLogLevel()
	 */
	@Override
	public LogUtils.LogLevel getLogLevel() {
		return logLevel;
	}
	
	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.ManagedResource#openNotify()
	 */
	@Override
	public void openNotify() {
		BusEvent event = new BusEvent(BusEvent.Type.RESOURCE_OPEN);
		event.setArg("portalResource", this);
		// Subclasses report WEMResource.class as the type, so listeners match on the base type.
		event.setArg("portalResourceType", WEMResource.class);
		event.setArg("uid", uid);
		Bus.getInstance().sendEvent(event);
	}
	
	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.PortalResource#close()
	 */
	@Override
	public void close() {
		LOG.debug("WemResource.close() called. Connection: " + connection);
		// Only acts while connected. A second close sends no further notification and leaves the
		// open flag as it is.
		if (connection != null) {
			connection = null;
			adapter = null;
			open = false;
			closeNotify();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.PortalResource#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("WEM Base URL: " + wemBaseURL + "\n");
		sb.append("WEM User: " + wemUser + "\n");
		sb.append("WEM Password: *****\n");
		sb.append("App Server URL: " + appServerURL + "\n");
		sb.append("App Server User: " + appServerUser + "\n");
		sb.append("App Server Password: *****\n");
		// Hashes of the encrypted strings are joined with no separator; for example, 12 and 345
		// print as 12345. No plain text is exposed.
		sb.append("Hashcode: " + Objects.hashCode(wemPassword) + Objects.hashCode(appServerPassword) + "\n");
		return sb.toString();
	}
	
	protected void setConnection(WEMConnection connection) {
		this.connection = connection;
	}
	
	@Override
	public WEMConnection getConnection() {
		return connection;
	}
}
