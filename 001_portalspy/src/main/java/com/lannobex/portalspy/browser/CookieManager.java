package com.lannobex.portalspy.browser;

import java.net.CookiePolicy;

/**
 * The JVM-wide cookie handler of the built-in browser (the JavaFX WebView loads its pages through
 * java.net.URLConnection, which keeps its cookies here). Cookies live in memory for the session and are
 * accepted from any server, as a desktop browser does.
 */
public class CookieManager extends java.net.CookieManager {

	public CookieManager() {
		super(null, CookiePolicy.ACCEPT_ALL);
		// let the WebView load http(s) through java.net.URL, so that the handlers named by
		// java.protocol.handler.pkgs (set together with this cookie handler) see its connections
		if (System.getProperty("com.sun.webkit.useHTTP2Loader") == null) {
			System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
		}
	}
}
