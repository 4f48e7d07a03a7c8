// Stand-in for Vignette Portal's com.vignette.portal.website.admin.internal.control.AdminRequestImpl (not the product): an admin request over a servlet request.
package com.vignette.portal.website.admin.internal.control;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.vignette.portal.website.admin.external.control.AdminRequest;

public class AdminRequestImpl implements AdminRequest {
	private final HttpServletRequest request;

	public AdminRequestImpl(HttpServletRequest request) {
		this.request = request;
	}

	public HttpSession getSession() {
		return request.getSession();
	}
}
