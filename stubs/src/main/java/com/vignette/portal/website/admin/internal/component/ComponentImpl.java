// Stand-in for Vignette Portal's com.vignette.portal.website.admin.internal.component.ComponentImpl (not the product): a registered admin component and its class maps.
package com.vignette.portal.website.admin.internal.component;

import java.util.HashMap;
import java.util.Map;

public class ComponentImpl {
	private final String id;
	private Map displays = new HashMap();
	private Map displayHelpers = new HashMap();
	private Map displayStates = new HashMap();
	private Map actions = new HashMap();

	public ComponentImpl(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	private void setDisplays(Map displays) {
		this.displays = displays;
	}

	private void setDisplayHelpers(Map displayHelpers) {
		this.displayHelpers = displayHelpers;
	}

	private void setDisplayStates(Map displayStates) {
		this.displayStates = displayStates;
	}

	private void setActions(Map actions) {
		this.actions = actions;
	}

	/** Class name of the display, helper, state or action with this id, or null. */
	public String getClassName(String id) {
		for (Map map : new Map[] { displays, displayHelpers, displayStates, actions }) {
			if (map.containsKey(id)) {
				return (String) map.get(id);
			}
		}
		return null;
	}
}
