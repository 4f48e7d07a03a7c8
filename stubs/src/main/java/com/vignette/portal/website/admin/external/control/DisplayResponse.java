// Stand-in for Vignette Portal's com.vignette.portal.website.admin.external.control.DisplayResponse (not the product): the response a console display renders into.
package com.vignette.portal.website.admin.external.control;

import java.io.IOException;

import javax.servlet.ServletException;

public interface DisplayResponse extends AdminResponse {
	void include(String page) throws ServletException, IOException;
}
