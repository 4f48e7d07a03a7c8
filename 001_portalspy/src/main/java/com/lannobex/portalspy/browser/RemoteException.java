package com.lannobex.portalspy.browser;

/**
 * Any failure talking to a remote server or its adapter. Deliberately not an IOException, so it is never caught as one.
 */
public class RemoteException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemoteException(String message) {
		super(message);
	}

	public RemoteException(String message, Throwable cause) {
		super(message, cause);
	}

	public RemoteException(Throwable cause) {
		super(cause);
	}
}
