// Stand-in for Vignette Portal's com.epicentric.settings.XMLSettingsExporter (not the product): writes settings as a "preferences" element.
package com.epicentric.settings;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.epicentric.deployment.XMLExporterBase;
import com.epicentric.deployment.XMLMasterExporter;

public class XMLSettingsExporter extends XMLExporterBase {
	public XMLSettingsExporter(XMLMasterExporter masterExporter) {
		super(masterExporter);
	}

	public Collection getExportableClasses() {
		return Collections.singleton(Settings.class);
	}

	public void exportObject(Object object) {
		if (object instanceof Settings) {
			addExportedObject(object);
		}
	}

	/** preferences / settings(uid) / setting(key, value[, secondary]). */
	public Node getNode() {
		Document doc = getMasterExporter().getDocument();
		Element preferences = doc.createElement("preferences");
		for (Object o : getExportedObjects()) {
			Settings settings = (Settings) o;
			Element e = doc.createElement("settings");
			e.setAttribute("uid", settings.getUID());
			for (Object key : settings.keySet()) {
				add(doc, e, (String) key, settings.getSetting((String) key), false);
			}
			for (Object key : settings.secondaryKeySet()) {
				add(doc, e, (String) key, settings.getSecondarySetting((String) key), true);
			}
			preferences.appendChild(e);
			getLogger().logSuccess("Settings", settings.getUID(), null);
		}
		return preferences;
	}

	private static void add(Document doc, Element parent, String key, String value, boolean secondary) {
		Element setting = doc.createElement("setting");
		setting.setAttribute("key", key);
		setting.setAttribute("value", (value != null) ? value : "");
		if (secondary) {
			setting.setAttribute("secondary", "true");
		}
		parent.appendChild(setting);
	}
}
