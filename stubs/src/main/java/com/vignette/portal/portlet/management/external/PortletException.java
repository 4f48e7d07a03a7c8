// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.PortletException (not the product): a portlet operation failed.
package com.vignette.portal.portlet.management.external;

public class PortletException extends Exception {
	public PortletException(String message) {
		super(message);
	}

	public PortletException(Throwable cause) {
		super(cause);
	}
}
