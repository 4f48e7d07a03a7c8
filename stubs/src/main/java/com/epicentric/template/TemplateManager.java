// Stand-in for Vignette Portal's com.epicentric.template.TemplateManager (not the product): the templates registered in the UID registry.
package com.epicentric.template;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import com.epicentric.uid.internal.UIDRegistry;

public class TemplateManager {
	private static final TemplateManager INSTANCE = new TemplateManager();

	public static TemplateManager getInstance() {
		return INSTANCE;
	}

	private List<Template> templates() {
		return UIDRegistry.getInstance().getObjectsOfType("Templates", Template.class);
	}

	public Enumeration getAllTemplates() {
		return Collections.enumeration(templates());
	}

	public Template getTemplateByID(String uid) {
		for (Template template : templates()) {
			if (template.getUID().equals(uid)) {
				return template;
			}
		}
		return null;
	}

	public Template getTemplateByFriendlyID(String friendlyID) {
		for (Template template : templates()) {
			if (friendlyID != null && friendlyID.equals(template.getFriendlyID())) {
				return template;
			}
		}
		return null;
	}
}
