// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.filter.filters.TypeBasedPortletFilter (not the product): keeps the portlets of one type.
package com.vignette.portal.portlet.management.external.filter.filters;

import com.vignette.portal.portlet.management.external.Portlet;
import com.vignette.portal.portlet.management.external.PortletPersistenceException;
import com.vignette.portal.portlet.management.external.filter.PortletFilter;
import com.vignette.portal.portlet.management.internal.implementation.standard.StandardPortletType;

public class TypeBasedPortletFilter implements PortletFilter {
	private final StandardPortletType portletType;

	public TypeBasedPortletFilter(StandardPortletType portletType) {
		this.portletType = portletType;
	}

	public boolean accept(Portlet portlet) {
		try {
			return portlet.getPortletType().getUID().equals(portletType.getUID());
		} catch (PortletPersistenceException e) {
			return false;
		}
	}
}
