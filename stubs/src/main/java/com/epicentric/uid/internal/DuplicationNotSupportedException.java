// Stand-in for Vignette Portal's com.epicentric.uid.internal.DuplicationNotSupportedException (not the product).
package com.epicentric.uid.internal;

public class DuplicationNotSupportedException extends Exception {
	public DuplicationNotSupportedException(String message) {
		super(message);
	}
}
