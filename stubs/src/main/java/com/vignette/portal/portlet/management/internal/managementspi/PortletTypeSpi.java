// Stand-in for Vignette Portal's portlet type SPI (not the product): the provider-side half of a portlet type.
package com.vignette.portal.portlet.management.internal.managementspi;

public interface PortletTypeSpi {
	String getID();
}
