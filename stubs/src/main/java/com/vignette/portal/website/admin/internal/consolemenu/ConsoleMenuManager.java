// Stand-in for Vignette Portal's com.vignette.portal.website.admin.internal.consolemenu.ConsoleMenuManager (not the product): the console menu entries of admin components.
package com.vignette.portal.website.admin.internal.consolemenu;

import java.util.LinkedHashSet;
import java.util.Set;

import com.vignette.portal.website.admin.internal.component.AdminComponentConfiguration;

public class ConsoleMenuManager {
	private static final ConsoleMenuManager INSTANCE = new ConsoleMenuManager();
	private final Set<String> componentIDs = new LinkedHashSet<String>();

	public static ConsoleMenuManager getInstance() {
		return INSTANCE;
	}

	public synchronized void addMenuContent(AdminComponentConfiguration config) {
		componentIDs.add(config.getComponentID());
	}

	public synchronized void removeMenuContent(AdminComponentConfiguration config) {
		componentIDs.remove(config.getComponentID());
	}

	public synchronized boolean hasMenuContent(String componentID) {
		return componentIDs.contains(componentID);
	}
}
