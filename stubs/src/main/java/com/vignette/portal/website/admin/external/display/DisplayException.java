// Stand-in for Vignette Portal's com.vignette.portal.website.admin.external.display.DisplayException (not the product).
package com.vignette.portal.website.admin.external.display;

public class DisplayException extends Exception {
	public DisplayException(String message) {
		super(message);
	}
}
