// Stand-in for Vignette Portal's com.vignette.portal.website.admin.internal.component.ComponentImpl (not the product): a registered admin component and its class maps.
package com.vignette.portal.website.admin.internal.component;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ComponentImpl {
	public static final int DISPLAY = 0, DISPLAY_HELPER = 1, DISPLAY_STATE = 2, ACTION = 3;
	private final String id;
	private Map displays = new HashMap();
	private Map displayHelpers = new HashMap();
	private Map displayStates = new HashMap();
	private Map actions = new HashMap();

	public ComponentImpl(String id) {
		this.id = id;
	}

	/** From a component.xml's component-config: its display (class, helper, state) and action elements. */
	public ComponentImpl(Element config) {
		this(config.getAttribute("id"));
		NodeList nodes = config.getElementsByTagName("display");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element display = (Element) nodes.item(i);
			displays.put(display.getAttribute("id"), display.getAttribute("class"));
			displayHelpers.put(display.getAttribute("id"), display.getAttribute("helper"));
			displayStates.put(display.getAttribute("id"), display.getAttribute("state"));
		}
		nodes = config.getElementsByTagName("action");
		for (int i = 0; i < nodes.getLength(); i++) {
			actions.put(((Element) nodes.item(i)).getAttribute("id"), ((Element) nodes.item(i)).getAttribute("class"));
		}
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

	/** Class name of the display, its helper or state (DISPLAY, DISPLAY_HELPER, DISPLAY_STATE) or the action (ACTION) with this id, or null. */
	public String getClassName(int kind, String id) {
		return (String) new Map[] { displays, displayHelpers, displayStates, actions }[kind].get(id);
	}
}
