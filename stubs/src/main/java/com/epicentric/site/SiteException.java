// Stand-in for Vignette Portal's com.epicentric.site.SiteException (not the product): a site could not be found or read.
package com.epicentric.site;

public class SiteException extends Exception {
	public SiteException(String message) {
		super(message);
	}

	public SiteException(Throwable cause) {
		super(cause);
	}
}
