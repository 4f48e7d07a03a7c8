// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.backwardscompatibility.PortalBeanTypeRegistry (not the product): which portlet type wraps which portal bean type.
package com.vignette.portal.portlet.management.external.backwardscompatibility;

import java.util.HashMap;
import java.util.Map;

import com.epicentric.portalbeans.PortalBeanDescriptor;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.portlet.management.external.PortletType;

public class PortalBeanTypeRegistry {
	private static final PortalBeanTypeRegistry INSTANCE = new PortalBeanTypeRegistry();
	private final Map<String, String> descriptorByType = new HashMap<String, String>();
	private final Map<String, String> typeByDescriptor = new HashMap<String, String>();

	public static PortalBeanTypeRegistry getInstance() {
		return INSTANCE;
	}

	public synchronized void register(PortletType type, PortalBeanDescriptor descriptor) {
		descriptorByType.put(type.getUID(), descriptor.getUID());
		typeByDescriptor.put(descriptor.getUID(), type.getUID());
	}

	/** The portal bean type of a portlet type, or null when it is no portal bean type. */
	public synchronized PortalBeanDescriptor getPortalBeanTypeFromPortletType(PortletType type) {
		return (PortalBeanDescriptor) lookup(descriptorByType.get(type.getUID()));
	}

	public synchronized PortletType getPortletTypeFromPortalBeanType(PortalBeanDescriptor descriptor) {
		return (PortletType) lookup(typeByDescriptor.get(descriptor.getUID()));
	}

	private static Object lookup(String uid) {
		try {
			return (uid != null) ? UIDRegistry.getInstance().getObjectFromUID(uid) : null;
		} catch (UIDException e) {
			return null;
		}
	}
}
