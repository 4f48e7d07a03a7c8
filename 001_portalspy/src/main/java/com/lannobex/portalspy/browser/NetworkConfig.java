package com.lannobex.portalspy.browser;

import com.lannobex.portalspy.framework.CryptoUtils;
import com.lannobex.portalspy.framework.DBManager;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The network preferences: which proxy to use, the proxy credentials if the user chose to keep them,
 * the update check and which browser opens links. Kept in the settings database like the other preferences.
 */
public class NetworkConfig implements Serializable {

	public enum ProxyType {
		NONE,
		SYSTEM,
		HTTP,
		SOCKS
	}

	private static final long serialVersionUID = 1L;
	private static final transient Log LOG = LogFactory.getLog(NetworkConfig.class);
	private static final String KEY = "networkConfig";

	private ProxyType proxyType = ProxyType.SYSTEM;
	private String host;
	private int port;
	private boolean useSiteriseBrowser = true;
	private boolean checkForUpgrade = true;
	private boolean saveCredentials = false;
	private String username;
	/** the proxy password, encrypted */
	private String password;

	private NetworkConfig() {
	}

	public NetworkConfig(ProxyType proxyType, String host, int port, boolean useSiteriseBrowser, boolean checkForUpgrade,
			boolean saveCredentials) {
		this.proxyType = proxyType;
		this.host = host;
		this.port = port;
		this.useSiteriseBrowser = useSiteriseBrowser;
		this.checkForUpgrade = checkForUpgrade;
		this.saveCredentials = saveCredentials;
	}

	/**
	 * @return the stored network preferences, or the defaults (system proxy, check for upgrades) if none are stored
	 */
	public static NetworkConfig load() {
		NetworkConfig nc = null;
		try {
			nc = (NetworkConfig) DBManager.getInstance().retrieveObject(KEY);
		} catch (Exception e) {
			LOG.warn("Could not load network configuration, using defaults.", e);
		}
		return nc != null ? nc : new NetworkConfig();
	}

	/**
	 * Stores these preferences. Saved proxy credentials are kept if the new settings still want them saved.
	 */
	public void save() throws Exception {
		if (saveCredentials && username == null) {
			NetworkConfig old = load();
			username = old.username;
			password = old.password;
		}
		else if (!saveCredentials) {
			username = null;
			password = null;
		}
		DBManager.getInstance().storeObject(KEY, this);
	}

	public ProxyType getProxyType() {
		return proxyType;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isUseSiteriseBrowser() {
		return useSiteriseBrowser;
	}

	public boolean isCheckForUpgrade() {
		return checkForUpgrade;
	}

	public boolean isSaveCredentials() {
		return saveCredentials;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password == null ? null : CryptoUtils.decrypt(password);
	}

	public void setPassword(String password) {
		this.password = password == null ? null : CryptoUtils.encyrpt(password);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof NetworkConfig)) {
			return false;
		}
		NetworkConfig nc = (NetworkConfig) o;
		return proxyType == nc.proxyType && port == nc.port && useSiteriseBrowser == nc.useSiteriseBrowser
				&& checkForUpgrade == nc.checkForUpgrade && saveCredentials == nc.saveCredentials
				&& Objects.equals(host, nc.host) && Objects.equals(username, nc.username)
				&& Objects.equals(password, nc.password);
	}

	@Override
	public int hashCode() {
		return Objects.hash(proxyType, host, port, username);
	}
}
