// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.Portlet (not the product): a portlet instance of some portlet type.
package com.vignette.portal.portlet.management.external;

import com.epicentric.repository.RepositoryElement;
import com.epicentric.site.Site;
import com.epicentric.uid.UniquelyIdentifiable;

public interface Portlet extends RepositoryElement {
	String getTitle();

	String getDescription();

	PortletType getPortletType() throws PortletPersistenceException;

	PortletServiceProvider getPortletServiceProvider();

	/** The portlet category of the site that holds this portlet. */
	PortletCategory getPortletCategory(Site site) throws PortletPersistenceException, PortletResourceNotFoundException;
}
