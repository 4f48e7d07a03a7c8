// Stand-in for Vignette Portal's portlet SPI (not the product): the provider-side half of a portlet (for a PortalBean: the bean's UID).
package com.vignette.portal.portlet.management.internal.managementspi;

public interface PortletSpi {
	String getID();
}
