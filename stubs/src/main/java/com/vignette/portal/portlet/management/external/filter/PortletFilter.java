// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.filter.PortletFilter (not the product): picks portlets for a portlet list.
package com.vignette.portal.portlet.management.external.filter;

import com.vignette.portal.portlet.management.external.Portlet;

public interface PortletFilter {
	boolean accept(Portlet portlet);
}
