// Stand-in for Vignette Portal's com.epicentric.template.XMLThemeImporter (not the product): checks the themes of a "theme-list" exist (themes ship with the portal here).
package com.epicentric.template;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

import com.epicentric.deployment.ImportException;
import com.epicentric.deployment.XMLImporterBase;
import com.epicentric.deployment.XMLMasterImporter;
import com.epicentric.dom.DOMUtils;

public class XMLThemeImporter extends XMLImporterBase {
	public XMLThemeImporter(XMLMasterImporter masterImporter) {
		super(masterImporter);
	}

	public Collection getResponsibilities() {
		return Collections.singleton("theme-list");
	}

	public Collection getDependencies() {
		return Collections.EMPTY_LIST;
	}

	public void importObject(Node node) throws ImportException {
		for (Node t = node.getFirstChild(); t != null; t = t.getNextSibling()) {
			String uid = DOMUtils.getChildValue(t, "uid");
			if (uid == null) {
				continue;
			}
			if (ThemeManager.getInstance().getThemeByUID(uid) != null) {
				getLogger().logSuccess("Themes", uid, null);
			} else {
				getLogger().logFailure(new ImportException("No theme " + uid), "Themes", uid, null, null);
			}
		}
	}
}
