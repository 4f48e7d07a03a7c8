// Stand-in for Vignette Portal's com.epicentric.uid.UIDException (not the product).
package com.epicentric.uid;

public class UIDException extends Exception {
	public UIDException() {
		super();
	}

	public UIDException(String message) {
		super(message);
	}
}
