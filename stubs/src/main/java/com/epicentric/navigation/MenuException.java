// Stand-in for Vignette Portal's com.epicentric.navigation.MenuException (not the product): a navigation item could not be made or changed.
package com.epicentric.navigation;

public class MenuException extends Exception {
	public MenuException(String message) {
		super(message);
	}

	public MenuException(Throwable cause) {
		super(cause);
	}
}
