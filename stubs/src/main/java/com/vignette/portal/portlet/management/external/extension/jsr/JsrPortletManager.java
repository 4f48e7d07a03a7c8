// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.extension.jsr.JsrPortletManager (not the product): the JSR 168 portlet provider.
package com.vignette.portal.portlet.management.external.extension.jsr;

import com.vignette.portal.portlet.management.external.PortletServiceProvider;

public class JsrPortletManager {
	public static final PortletServiceProvider PROVIDER = new PortletServiceProvider("JSR");
}
