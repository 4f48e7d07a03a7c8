// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.PortletResourceNotFoundException (not the product): no portlet resource for the request.
package com.vignette.portal.portlet.management.external;

public class PortletResourceNotFoundException extends PortletException {
	public PortletResourceNotFoundException(String message) {
		super(message);
	}

	public PortletResourceNotFoundException(Throwable cause) {
		super(cause);
	}
}
