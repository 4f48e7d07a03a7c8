/*
 * Holds the connection settings for one portal server and opens a live PortalConnection and
 * PortalClientAdapter from them. open validates the URL and credentials, then picks an SSO
 * connection from the SSO id: the built-in ntlm, basic or ssl ids, or a looked-up SSOResource. It
 * then connects and, on the full path, reads server info to fill in server id, cluster id, servlet
 * engine and log level before notifying listeners. setClusterID links this node to a
 * PortalClusterResource, creating and saving one if the lookup fails. The password field holds the
 * CryptoUtils form, and the lock state combines the local flag with the auth code from the live
 * connection.
 */
package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.adapter.client.PortalClientAdapter;
import com.lannobex.portalspy.adapter.shared.copied.PortalAdapter;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.lannobex.portalspy.browser.BasicAuthConnection;
import com.lannobex.portalspy.browser.Connection;
import com.lannobex.portalspy.browser.NTLMConnection;
import com.lannobex.portalspy.browser.PortalConnection;
import com.lannobex.portalspy.browser.RemoteException;
import com.lannobex.portalspy.browser.SSLCertConnection;
import com.lannobex.portalspy.browser.SSOConnection;
import com.lannobex.portalspy.browser.SSOException;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.framework.CryptoUtils;
import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.framework.LogUtils;
import com.lannobex.portalspy.framework.StringUtils;
import com.lannobex.portalspy.milalix.Events;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalInstanceResource extends PortalResource<PortalConnection> implements ServerResource {

	private static final String SERVLET_ENGINE_KEY = "Servlet Engine";

	public static final String EVENT_ARG_KEY_SERVER_ID = "serverID";
	public static final String EVENT_ARG_KEY_SERVER_NAME = "serverName";

	/**
	 * Auth code checked by isLocked, getLockLabel and isLocalOverridePermitted. getAuthCode
	 * returns -1 when it cannot ask the portal, and -1 never equals this code.
	 */
	private static final int READONLY_USER = 2;
	private static final long serialVersionUID = 1L;

	private static final transient Log LOG = LogFactory.getLog(PortalInstanceResource.class);

    // Update Car file to be used on bootstrap portals \\
    private static transient File updateCar;
    /**
     * Both fields are static, so every instance shares the extracted adapter archive.
     * updateCarPath records which classpath entry the archive came from, so asking for a different
     * path extracts again.
     */
    private static transient String updateCarPath;

    // The URL to the portal \\
    protected String portalURL;
    // Portal user credentials \\
    private String username;
    /**
     * Holds the value produced by setPassword; getPassword decrypts it on each call.
     */
    private String password;
    // Location of application restart script \\
    private String restartScript;
    private String realmID;
    private String ssoID;
    private boolean restartScriptLocal = true;
    /**
     * isPWConverted reports this flag. convertPW decodes the stored value with StringUtils.decode,
     * re-encrypts it and sets the flag.
     */
    private boolean pwConverted = false;
    /**
     * Local lock only; isLocked also counts the server-side read-only code.
     */
    private boolean locked = false;

    // Loaded portal instance \\
    private transient String serverID;
    /**
     * serverID, clusterID and servletEngine are transient and are filled from server info by
     * initializeCluster.
     */
    private transient String clusterID;
    private transient String servletEngine;
    protected transient PortalConnection connection;
    protected transient PortalAdapter adapter;
    /**
     * Stays at DEBUG until initializeCluster reads a level from the portal or setLogLevel changes
     * it.
     */
    private transient LogUtils.LogLevel logLevel = LogUtils.LogLevel.DEBUG;


    public PortalInstanceResource() {
        this(null);
    }

    public PortalInstanceResource(String displayName) {
        // All settings are null and the resource is unlocked, so open throws until the URL and
        // credentials are set.
        this(displayName, null, null, null, null, null, false);
    }

    public PortalInstanceResource(String displayName, String portalURL, String username, String password, String realmID, String ssoID, boolean locked) {
        super(displayName);

        this.portalURL = portalURL;
        this.username = username;
        // Stored in encrypted form through setPassword; a null password stays null.
        if (password != null) {
            setPassword(password);
        }

        this.realmID = realmID;
        this.ssoID = ssoID;

        // Set to true even when no password was given, so isPWConverted reports true for every
        // object built here.
        pwConverted = true;

        this.locked = locked;
    }

    /**
     * Opens once and caches the connection. With skipUpToDateCheck false, it connects and marks
     * the resource open, but does not read server info or notify. openNotify is made public below
     * so a caller can send the notification later.
     */
    public PortalConnection open(boolean skipUpToDateCheck) throws ResourceException {
        LOG.debug("PortalInstanceResource.open() called. Connection: " + connection);
        if (connection == null) {

            // The URL is always required. Only the "ssl" id may omit username and password; every
            // other id, including null, needs both.
            if (portalURL == null ||
                ("ssl".equals(ssoID) == false 
                    && (username == null || password == null))) {
                String message = "Cannot open due to null resource property.";
                LOG.error(message);
                throw new ResourceException(message);
            }

            SSOResource ssor = null;
            SSOConnection ssoCon = null;
            // Built-in ids are matched first. Any other non-null id is looked up as a stored
            // SSOResource and opened for this URL; a null id means no SSO connection.
            if (NTLMResource.UID.equals(ssoID)) {
                try {
                    ssoCon = new NTLMConnection(portalURL);
                } catch (SSOException ssoe) {
                    throw new ResourceException(ssoe);
                }
            }
            else if (BasicAuthResource.UID.equals(ssoID)) {
                try {
                    ssoCon = new BasicAuthConnection(portalURL);
                } catch (SSOException ssoe) {
                    throw new ResourceException(ssoe);
                }
            }
            else if ("ssl".equals(ssoID)) {
                try {
                    ssoCon = new SSLCertConnection(portalURL);
                } catch (SSOException ssoe) {
                    throw new ResourceException(ssoe);
                }
            }
            else if (ssoID != null) {
                ssor = (SSOResource) ResourceManager.getInstance().getResource(ssoID);
                ssoCon = ssor.open(portalURL);
            }

            try {
                // getPassword decrypts the stored value before it is handed to the connection.
                connection = new PortalConnection(portalURL, username, getPassword(), realmID, ssoCon);
                adapter = new PortalClientAdapter(connection);

                // On the full path the server info is read here, so a failure while reading it
                // also undoes the connection.
                if (skipUpToDateCheck) {
                    initializeCluster();
                }
            }  catch (RemoteException pe) {
                LOG.error(pe);
                // Resets both fields so the next open starts over, and closes any SSOResource
                // opened above.
                connection = null;
                adapter = null;
                if (ssor != null) ssor.close();
                throw new ResourceException(pe);
            }

            // Marked open even when the notification is skipped.
            open =true;

            if (skipUpToDateCheck) {
                openNotify();
            }
        }

        return connection;
    }

    /**
     * @return com.lannobex.portalspy.browser.PortalConnection
     * @throws ResourceException
     * @see com.lannobex.portalspy.resource.PortalResource#open()
     */
    public PortalConnection open() throws ResourceException {
    	// The no-argument form does the full open, including reading server info and sending the
    	// notification.
    	return open(true);
    }

    public PortalConnection getConnection() {
        return connection;
    }

    /**
     * A public override that only delegates, so a caller of open(false) can announce the opening
     * itself.
     */
    public void openNotify() {
        super.openNotify();
    }

    /**
     * Pushes an adapter archive to the connected portal, choosing it by status: OUTOFDATE uses the
     * update path, any other status uses the adapter path. The archive is copied out of the
     * classpath into the adapter directory and cached in the shared static fields.
     */
    public void updateAdapter(Connection.AdapterStatus upToDate) throws RemoteException {
        if (connection != null && adapter != null) {
            String path = upToDate == Connection.AdapterStatus.OUTOFDATE ? VersionInfo.getUpdatePath() : VersionInfo.getAdapterPath();
            // Extracts again only when nothing is cached or the requested path has changed.
            // Example: a STATIC call after an OUTOFDATE call switches to the adapter path, so it
            // extracts again if the two paths differ.
            if (updateCar == null || !path.equals(updateCarPath)) {
                try {
                    String filename = FileUtils.getFileName(path);
                    File targetFile = new File(DirUtils.getAdapterDir() + File.separator + filename);
                    // An existing file with that name in the adapter directory is reused, not
                    // overwritten.
                    if (targetFile.exists() == false) {
                        FileUtils.streamToFile(getClass().getClassLoader().getResourceAsStream(path), targetFile);
                    }

                    updateCar = targetFile;
                    updateCarPath = path;
                } catch (IOException ioe) {
                    LOG.error(ioe);
                    throw new RemoteException(ioe);
                }
            }

            try {
                String versionNo = Double.toString(VersionInfo.getAdapterVersion());
                // LEGACY updates the adapter, then turns off the legacy web service URL, then runs
                // the legacy upgrade with the same archive, in that order.
                if (upToDate == Connection.AdapterStatus.LEGACY) {
                    adapter.updateAdapter(updateCar, versionNo);
                    connection.setUseLegacyWebServiceURL(false);
                    connection.legacyUpgradeAdapter(updateCar);
                } else {
                    // Every other status passes whether it is STATIC; only STATIC then also calls
                    // installAdapter(true).
                    adapter.updateAdapter(updateCar, versionNo, upToDate == Connection.AdapterStatus.STATIC);

                    if (upToDate == Connection.AdapterStatus.STATIC) {
                        connection.installAdapter(true);
                    }
                }
            } catch (Exception e) {
                // Any failure from the adapter or the connection is wrapped as a RemoteException.
                throw new RemoteException(e);
            }
        } else {
            // Needs both an open connection and an adapter.
            throw new RemoteException("Not connected to portal!", new NullPointerException());
        }
    }

    /**
     * Reads server info through the adapter. The installation map supplies server id, cluster id
     * and servlet engine; the system map supplies an optional integer log level. Because
     * setClusterID runs here, every full open also links this node to its cluster resource,
     * creating one if the lookup fails.
     */
    public void initializeCluster() throws RemoteException {
        if (adapter == null) {
            throw new RemoteException("Failed to load web service adapter", new NullPointerException());
        }

        Map<String, Object> installInfo;
        Map<String, String> systemInfo;

        try {
            Map portalInfo = adapter.getServerInfo();

            // Copied into a TreeMap so the debug listing below comes out in key order.
            installInfo = new TreeMap<String, Object>((Map<String, Object>) portalInfo.get("installation"));
            systemInfo = (Map <String, String>) portalInfo.get("system");
        } catch (Exception e) {
            throw new RemoteException(e);
        }

        setServerID((String) installInfo.get("PortalSerialNumber"));
        // Runs after the adapter exists, because setClusterID hands the adapter to the cluster
        // resource.
        setClusterID((String) installInfo.get("PortalClusterID"));
        setServletEngine((String) installInfo.get(SERVLET_ENGINE_KEY));

        String loglevel = systemInfo.get("portalspy.loglevel");
        // A missing level keeps the current one. A non-numeric value, such as "high", is logged as
        // a warning and ignored.
        if (loglevel != null) {
            try {
                int intlevel = Integer.parseInt(loglevel);
                logLevel = LogUtils.getLogLevel(intlevel);
            } catch (NumberFormatException nfe) {
                LOG.warn(nfe);
            }
        }

        LOG.debug("Connected to portal cluster...");
        for (Map.Entry<String, Object> entry : installInfo.entrySet()) {
            LOG.debug("\t" + entry.getKey() + ": " + entry.getValue());
        }
    }

    /**
     * Changes nothing unless Events.lockCheck allows it for this resource. The local level is set
     * before the portal call, so it stays changed even if that call throws.
     */
    public void setLogLevel(LogUtils.LogLevel logLevel) throws RemoteException {
    	if (Events.lockCheck(this)) {
    		this.logLevel = logLevel;

    		try {
    			adapter.setLogLevel(logLevel.getIntLevel());
    		} catch (Exception e) {
    			LOG.error(e);
    			throw new RemoteException("Failed to set log level.", e);
    		}
    	}
    }

    @Override
    public LogUtils.LogLevel getLogLevel() {
    	return logLevel;
    }

    /**
     * @see com.lannobex.portalspy.resource.PortalResource#close()
     */
    public void close() {
        LOG.debug("PortalInstanceResource.close() called. Connection: "+connection);
        // Notifies only when a connection was open, so repeated close calls stay silent.
        if (connection != null) {
            connection = null;
            adapter = null;
            open = false;
            closeNotify();
        }
    }

    public String getPortalURL() {
        return portalURL;
    }

    public void setPortalURL(String portalURL) {
        this.portalURL = portalURL;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Decrypts on each call; a null field gives null.
     */
    public String getPassword() {
        return password != null ? CryptoUtils.decrypt(password) : null;
    }

    public void setPassword(String password) {
        this.password = password != null ? CryptoUtils.encyrpt(password) : null;
    }

    public String getRestartScript() {
        return restartScript;
    }

    public void setRestartScript(String restartScript) {
        this.restartScript = restartScript;
    }

    public boolean hasRestartScript() {
        return restartScript != null;
    }

    public boolean isRestartScriptLocal() {
        return restartScriptLocal;
    }

    public void setRestartScriptLocal(boolean restartScriptLocal) {
        this.restartScriptLocal = restartScriptLocal;
    }

    public PortalAdapter getAdapter() {
        return adapter;
    }

    public String getServerID() {
        return serverID;
    }

    public String getClusterID() {
        return clusterID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    /**
     * Links this node to its cluster. An existing cluster resource receives this adapter; if it
     * has no node yet, it takes this node's uid and this display name plus " Cluster", and is
     * saved. It is then added to the bus and opened. If the lookup throws ResourceException, a new
     * cluster resource is created, saved and opened instead; its constructor adds it to the bus.
     */
    public void setClusterID(String clusterID) {
        this.clusterID = clusterID;

        try {
            PortalClusterResource pcr = (PortalClusterResource) ResourceManager.getInstance().getResource(clusterID);
            pcr.setAdapter(adapter);
            if (pcr.getNodeID() == null) {
                pcr.setNodeID(uid);
                pcr.setDisplayName(getDisplayName()+" Cluster");
                pcr.save();
            }
            Bus.getInstance().addListener(pcr);

            pcr.open();
        } catch (ResourceException pre) {
            PortalClusterResource pcr = new PortalClusterResource(getDisplayName()+" Cluster", clusterID, uid, adapter);
            try {
                pcr.save();
                pcr.open();
            } catch (ResourceException e) {
                LOG.error("Could not save portal cluster resource.", e);
            }
        }
    }

    public String getServletEngine() {
        return servletEngine;
    }

    public void setServletEngine(String servletEngine) {
        this.servletEngine = servletEngine;
    }

    /**
     * Returns null when there is no SSO id or when the lookup throws.
     */
    public SSOResource getSSOResource() {
        SSOResource ssor = null;

        if (ssoID != null) {
            try {
                ssor = (SSOResource) ResourceManager.getInstance().getResource(ssoID);
            } catch (ResourceException e) {
                LOG.error(e);
            }
        }

        return ssor;
    }

    public String getSSOName() {
        SSOResource ssor = getSSOResource();
        return ssor != null ? ssor.getDisplayName() : null;
    }

    public String getRealmID() {
        return realmID;
    }

    public void setRealmID(String realmID) {
        this.realmID = realmID;
    }

    public String getSSOID() {
        return ssoID;
    }

    public void setSSOID(String ssoID) {
        this.ssoID = ssoID;
    }

    /**
     * Returns null when no cluster id is known yet (before initializeCluster has run) or when the
     * lookup throws.
     */
    public PortalClusterResource getClusterResource() {
        PortalClusterResource retval = null;

        if (clusterID != null) {
            try {
                retval = (PortalClusterResource) ResourceManager.getInstance().getResource(clusterID);
            } catch (ResourceException e) {
                LOG.error("Could not retreive portal cluster resource.", e);
            }
        }

        return retval;
    }

    boolean isPWConverted() {
        return pwConverted;
    }

    /**
     * Decodes the stored value, re-encrypts it through setPassword, and sets the flag that
     * isPWConverted reports, so callers can tell whether this has already run.
     */
    void convertPW() {
        setPassword(StringUtils.decode(password));
        pwConverted = true;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * True when the portal reports the read-only code or the local flag is set. Each call asks the
     * live connection again.
     */
    public boolean isLocked() {
    	return getAuthCode() == READONLY_USER || locked;
    }

    public String getLockLabel() {
    	// The server-side read-only state takes precedence over the local flag in the label.
    	if (getAuthCode() == READONLY_USER) {
    		return "On (server-side) ";
    	} else {
    		return locked ? "On" : "Off ";
    	}
    }

    /**
     * Returns -1 when there is no connection or when the request throws.
     */
    public int getAuthCode() {
    	int authCode = -1;

		if (connection != null) {
			try {
				authCode = connection.getAuthCode();

				LOG.debug("AuthCode retrieved from portal: "+authCode);
			} catch (RemoteException e) {
				LOG.error(e);
			}
		}

		return authCode;
    }

    /**
     * Also true when the code cannot be fetched, because -1 differs from the read-only code.
     */
    public boolean isLocalOverridePermitted() {
    	return getAuthCode() != READONLY_USER;
    }

    /**
     * @see com.lannobex.portalspy.resource.PortalResource#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append("Portal URL: "+portalURL+"\n");
        sb.append("Username: "+username+"\n");
        sb.append("Password: *****\n");
        sb.append("Server ID: "+serverID+"\n");
        sb.append("Cluster ID: "+clusterID+"\n");
        sb.append("Servlet Engine: "+servletEngine+"\n");
        if (restartScript != null) { 
            sb.append("Restart script: "+restartScript+"\n"); 
            sb.append("Restart script local: "+restartScriptLocal+"\n"); 
        } 
        if (ssoID != null) {
            sb.append("SSO ID: "+ssoID+"\n");
        }
        sb.append("Locked: "+locked+"\n");
        // Shows only a hash of the stored encrypted value; the password itself is masked above.
        sb.append("Hashcode: "+(password != null ? password.hashCode() : 0)+"\n");

        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        // Prints the first stored instance resource. It throws NoSuchElementException when there
        // are none.
        PortalInstanceResource pir = (PortalInstanceResource) ResourceManager.getInstance().listResources(PortalInstanceResource.class).iterator().next();

        System.out.println(pir);
    }

}
