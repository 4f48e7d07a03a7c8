package com.lannobex.portalspy.browser.http;

import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * http: handler found through java.protocol.handler.pkgs = com.lannobex.portalspy.browser.
 */
public class Handler extends URLStreamHandler {

	@Override
	protected int getDefaultPort() {
		return 80;
	}

	@Override
	protected URLConnection openConnection(URL u) {
		return new HttpURLConnection(u);
	}

	@Override
	protected URLConnection openConnection(URL u, Proxy p) {
		// the proxy is chosen per request by the default ProxySelector
		return new HttpURLConnection(u);
	}
}
