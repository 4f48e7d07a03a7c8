package com.lannobex.portalspy.ssl;

/**
 * A certificate could not be stored or read (not javax.net.ssl.SSLException).
 */
public class SSLException extends Exception {

	private static final long serialVersionUID = 1L;

	public SSLException(String message) {
		super(message);
	}

	public SSLException(String message, Throwable cause) {
		super(message, cause);
	}

	public SSLException(Throwable cause) {
		super(cause);
	}
}
