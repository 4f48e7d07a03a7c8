// Stand-in for Vignette Portal's com.epicentric.page.PageException (not the product): a page could not be read or changed.
package com.epicentric.page;

public class PageException extends Exception {
	public PageException(String message) {
		super(message);
	}

	public PageException(Throwable cause) {
		super(cause);
	}
}
