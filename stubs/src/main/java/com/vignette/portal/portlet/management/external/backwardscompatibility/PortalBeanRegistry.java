// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.backwardscompatibility.PortalBeanRegistry (not the product): which portlet wraps which portal bean.
package com.vignette.portal.portlet.management.external.backwardscompatibility;

import java.util.HashMap;
import java.util.Map;

import com.epicentric.portalbeans.PortalBean;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.portlet.management.external.Portlet;
import com.vignette.portal.portlet.management.external.PortletException;
import com.vignette.portal.portlet.management.external.PortletResourceNotFoundException;

public class PortalBeanRegistry {
	private static final PortalBeanRegistry INSTANCE = new PortalBeanRegistry();
	private final Map<String, String> beanByPortlet = new HashMap<String, String>();
	private final Map<String, String> portletByBean = new HashMap<String, String>();

	public static PortalBeanRegistry getInstance() {
		return INSTANCE;
	}

	public synchronized void register(Portlet portlet, PortalBean bean) {
		beanByPortlet.put(portlet.getUID(), bean.getUID());
		portletByBean.put(bean.getUID(), portlet.getUID());
	}

	public synchronized PortalBean getPortalBeanFromPortlet(Portlet portlet) throws PortletResourceNotFoundException {
		return (PortalBean) lookup(beanByPortlet.get(portlet.getUID()), portlet.getUID());
	}

	public synchronized Portlet getPortletFromPortalBean(PortalBean bean) throws PortletException {
		return (Portlet) lookup(portletByBean.get(bean.getUID()), bean.getUID());
	}

	private static Object lookup(String uid, String of) throws PortletResourceNotFoundException {
		try {
			if (uid != null) {
				return UIDRegistry.getInstance().getObjectFromUID(uid);
			}
		} catch (UIDException e) {
			// reported below
		}
		throw new PortletResourceNotFoundException("No portal bean resource for " + of);
	}
}
