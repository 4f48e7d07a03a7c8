// Stand-in for Vignette Portal's com.epicentric.settings.XMLSettingsSource (not the product): reads settings from a "preferences" document.
package com.epicentric.settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.epicentric.dom.DOMUtils;

public class XMLSettingsSource implements SettingsSource {
	private final Document document;

	public XMLSettingsSource(Document document) {
		this.document = document;
	}

	public Collection getAllSettings() throws SettingsException {
		Node root = document.getDocumentElement();
		if (root == null || !"preferences".equals(root.getNodeName())) {
			throw new SettingsException("No preferences element");
		}
		List<Settings> list = new ArrayList<Settings>();
		for (Node s = root.getFirstChild(); s != null; s = s.getNextSibling()) {
			if (!"settings".equals(s.getNodeName())) {
				continue;
			}
			GenericSettings settings = new GenericSettings(DOMUtils.getAttribute(s, "uid"));
			for (Node v = s.getFirstChild(); v != null; v = v.getNextSibling()) {
				if ("setting".equals(v.getNodeName())) {
					if ("true".equals(DOMUtils.getAttribute(v, "secondary"))) {
						settings.setSecondarySetting(DOMUtils.getAttribute(v, "key"), DOMUtils.getAttribute(v, "value"));
					} else {
						settings.setSetting(DOMUtils.getAttribute(v, "key"), DOMUtils.getAttribute(v, "value"));
					}
				}
			}
			list.add(settings);
		}
		return list;
	}
}
