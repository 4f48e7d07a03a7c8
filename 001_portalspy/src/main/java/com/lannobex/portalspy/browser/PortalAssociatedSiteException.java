package com.lannobex.portalspy.browser;

/**
 * The portal could not import a menu item because its associated site is missing; the message is the response body.
 */
public class PortalAssociatedSiteException extends RemoteException {

	private static final long serialVersionUID = 1L;

	public PortalAssociatedSiteException(String message) {
		super(message);
	}
}
