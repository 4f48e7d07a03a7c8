// Stand-in for Vignette Portal's com.epicentric.authorization.AuthorizationException (not the product): a permission could not be read or changed.
package com.epicentric.authorization;

public class AuthorizationException extends Exception {
	public AuthorizationException(String message) {
		super(message);
	}

	public AuthorizationException(Throwable cause) {
		super(cause);
	}
}
