// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.PortletPersistenceException (not the product): a portlet could not be read or stored.
package com.vignette.portal.portlet.management.external;

public class PortletPersistenceException extends PortletException {
	public PortletPersistenceException(String message) {
		super(message);
	}

	public PortletPersistenceException(Throwable cause) {
		super(cause);
	}
}
