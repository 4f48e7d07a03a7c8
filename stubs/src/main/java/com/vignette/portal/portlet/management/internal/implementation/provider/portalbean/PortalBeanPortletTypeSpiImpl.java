// Stand-in for Vignette Portal's PortalBeanPortletTypeSpiImpl (not the product): the PortalBean side of a portlet type, named by its descriptor id.
package com.vignette.portal.portlet.management.internal.implementation.provider.portalbean;

import com.epicentric.portalbeans.PortalBeanDescriptor;
import com.vignette.portal.portlet.management.internal.managementspi.PortletTypeSpi;

public class PortalBeanPortletTypeSpiImpl implements PortletTypeSpi {
	private final PortalBeanDescriptor descriptor;

	public PortalBeanPortletTypeSpiImpl(PortalBeanDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public String getID() {
		return descriptor.getDescriptorID();
	}

	public PortalBeanDescriptor getDescriptor() {
		return descriptor;
	}
}
