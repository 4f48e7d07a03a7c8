// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.PortletTypeManager (not the product): the portlet types in the UID registry.
package com.vignette.portal.portlet.management.external;

import java.util.Collection;
import java.util.List;

import com.epicentric.common.listgenerator.PagedIterator;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.portlet.management.internal.implementation.standard.StandardPortletType;

public class PortletTypeManager {
	private static final PortletTypeManager INSTANCE = new PortletTypeManager();

	public static PortletTypeManager getInstance() {
		return INSTANCE;
	}

	public Object getObjectFromUID(String uid) throws UIDException {
		return UIDRegistry.getInstance().getObjectFromUID(uid);
	}

	/** All portlet types (sorting and filters are not applied). */
	public PagedIterator getPortletTypeList(Object sortBy, boolean ascending, Collection filters, int pageSize) {
		List types = UIDRegistry.getInstance().getObjectsOfType("PortletType", StandardPortletType.class);
		return new PagedIterator(types, pageSize);
	}
}
