// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.PortletType (not the product): a deployed portlet type.
package com.vignette.portal.portlet.management.external;

import com.epicentric.uid.UniquelyIdentifiable;

public interface PortletType extends UniquelyIdentifiable {
	String getTitle();

	String getDescription();

	PortletServiceProvider getPortletServiceProvider();
}
