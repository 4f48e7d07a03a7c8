package com.lannobex.portalspy.browser.https;

/**
 * https: handler found through java.protocol.handler.pkgs = com.lannobex.portalspy.browser;
 * the same connection as http:, on its own default port.
 */
public class Handler extends com.lannobex.portalspy.browser.http.Handler {

	@Override
	protected int getDefaultPort() {
		return 443;
	}
}
