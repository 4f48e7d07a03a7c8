package com.lannobex.portalspy.resource;

/**
 * A resource could not be saved, opened or used.
 */
public class ResourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ResourceException(Throwable cause) {
		super(cause);
	}
}
