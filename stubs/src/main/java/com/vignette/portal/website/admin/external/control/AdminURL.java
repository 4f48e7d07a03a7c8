// Stand-in for Vignette Portal's com.vignette.portal.website.admin.external.control.AdminURL (not the product): a URL into the admin console.
package com.vignette.portal.website.admin.external.control;

public interface AdminURL {
	String toString();
}
