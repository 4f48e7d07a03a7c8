package com.lannobex.portalspy.browser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Chooses the proxy of every connection from the network preferences: none, the configured HTTP or SOCKS proxy,
 * or whatever the operating system says (passed through from the selector that was the default before this one).
 */
public class PassthroughProxySelector extends ProxySelector {

	private static final Log LOG = LogFactory.getLog(PassthroughProxySelector.class);
	/** how long the preferences are used before they are read again */
	private static final long CONFIG_TTL = 5000L;

	private final ProxySelector systemSelector;
	private NetworkConfig config;
	private long configLoaded;

	public PassthroughProxySelector() {
		this.systemSelector = ProxySelector.getDefault();
	}

	private synchronized NetworkConfig getConfig() {
		long now = System.currentTimeMillis();
		if (config == null || now - configLoaded > CONFIG_TTL) {
			config = NetworkConfig.load();
			configLoaded = now;
		}
		return config;
	}

	@Override
	public List<Proxy> select(URI uri) {
		if (uri == null) {
			throw new IllegalArgumentException("URI can't be null.");
		}
		NetworkConfig nc = getConfig();
		String host = uri.getHost();
		boolean local = host == null || "localhost".equalsIgnoreCase(host) || host.startsWith("127.") || "[::1]".equals(host);

		switch (nc.getProxyType()) {
		case HTTP:
		case SOCKS:
			if (!local && nc.getHost() != null && nc.getHost().length() > 0) {
				Proxy.Type type = nc.getProxyType() == NetworkConfig.ProxyType.HTTP ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
				return Collections.singletonList(new Proxy(type, InetSocketAddress.createUnresolved(nc.getHost(), nc.getPort())));
			}
			return Collections.singletonList(Proxy.NO_PROXY);
		case SYSTEM:
			if (systemSelector != null) {
				return systemSelector.select(uri);
			}
			return Collections.singletonList(Proxy.NO_PROXY);
		case NONE:
		default:
			return Collections.singletonList(Proxy.NO_PROXY);
		}
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		LOG.warn("Connection to " + uri + " through proxy " + sa + " failed: " + ioe);
		if (systemSelector != null) {
			systemSelector.connectFailed(uri, sa, ioe);
		}
	}
}
