// Stand-in for Vignette Portal's com.vignette.portal.website.admin.internal.component.ComponentRegistry (not the product): admin components by id.
package com.vignette.portal.website.admin.internal.component;

import java.util.HashMap;
import java.util.Map;

public class ComponentRegistry {
	private static final ComponentRegistry INSTANCE = new ComponentRegistry();
	private final Map<String, ComponentImpl> components = new HashMap<String, ComponentImpl>();

	public static ComponentRegistry getInstance() {
		return INSTANCE;
	}

	public synchronized void register(ComponentImpl component) {
		components.put(component.getID(), component);
	}

	public synchronized ComponentImpl getComponent(String id) {
		return components.get(id);
	}
}
