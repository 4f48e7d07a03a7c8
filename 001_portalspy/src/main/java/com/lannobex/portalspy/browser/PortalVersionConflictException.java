package com.lannobex.portalspy.browser;

/**
 * The portal answered 409: the message is the response body, "&lt;source version&gt;|&lt;target version&gt;".
 */
public class PortalVersionConflictException extends RemoteException {

	private static final long serialVersionUID = 1L;

	public PortalVersionConflictException(String message) {
		super(message);
	}
}
