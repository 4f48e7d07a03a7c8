// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.internal.managementspi.PortletTypeAgent (not the product): registers portlet types.
package com.vignette.portal.portlet.management.internal.managementspi;

import java.util.List;

import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.portlet.management.external.backwardscompatibility.PortalBeanTypeRegistry;
import com.vignette.portal.portlet.management.internal.implementation.provider.jsr.JsrPortletTypeSpiImpl;
import com.vignette.portal.portlet.management.internal.implementation.provider.portalbean.PortalBeanPortletTypeSpiImpl;
import com.vignette.portal.portlet.management.internal.implementation.standard.StandardPortletType;

public class PortletTypeAgent {
	private static final PortletTypeAgent INSTANCE = new PortletTypeAgent();

	public static PortletTypeAgent getInstance() {
		return INSTANCE;
	}

	/** Registers (or replaces) the portlet type of an SPI; its UID is the SPI id. */
	public StandardPortletType registerPortletType(String title, String description, List categories, PortletTypeSpi spi) {
		StandardPortletType type = new StandardPortletType(spi.getID(), title, description,
				(spi instanceof JsrPortletTypeSpiImpl) ? StandardPortletType.JSR : StandardPortletType.PORTALBEAN, spi);
		try {
			UIDRegistry.getInstance().registerUID(type);
		} catch (UIDException e) {
			throw new IllegalArgumentException(e);
		}
		if (spi instanceof PortalBeanPortletTypeSpiImpl) {
			PortalBeanTypeRegistry.getInstance().register(type, ((PortalBeanPortletTypeSpiImpl) spi).getDescriptor());
		}
		return type;
	}
}
