// Stand-in for Vignette Portal's com.vignette.portal.website.admin.external.display.Display (not the product): a page of the admin console.
package com.vignette.portal.website.admin.external.display;

import java.io.IOException;

import javax.servlet.ServletException;

import com.epicentric.i18n.format.Formattable;
import com.vignette.portal.website.admin.external.control.AdminRequest;
import com.vignette.portal.website.admin.external.control.DisplayResponse;

public abstract class Display {
	public abstract void render(AdminRequest request, DisplayResponse response)
			throws DisplayException, ServletException, IOException;

	public abstract Formattable getPageTitle(AdminRequest request);
}
