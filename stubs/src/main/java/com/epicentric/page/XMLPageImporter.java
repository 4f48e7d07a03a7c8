// Stand-in for Vignette Portal's com.epicentric.page.XMLPageImporter (not the product): imports the "page" elements of a "page-list", making pages that are missing.
package com.epicentric.page;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

import com.epicentric.deployment.ImportException;
import com.epicentric.deployment.XMLImporterBase;
import com.epicentric.deployment.XMLMasterImporter;
import com.epicentric.dom.DOMUtils;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;

public class XMLPageImporter extends XMLImporterBase {
	public XMLPageImporter(XMLMasterImporter masterImporter) {
		super(masterImporter);
	}

	public Collection getResponsibilities() {
		return Collections.singleton("page-list");
	}

	public Collection getDependencies() {
		return Collections.EMPTY_LIST;
	}

	public void importObject(Node node) throws ImportException {
		for (Node p = node.getFirstChild(); p != null; p = p.getNextSibling()) {
			String uid = DOMUtils.getChildValue(p, "uid");
			if (!"page".equals(p.getNodeName()) || uid == null) {
				continue;
			}
			if (PageManager.getInstance().getPage(uid) == null) {
				try {
					UIDRegistry.getInstance().registerUID(
							new Page(uid, DOMUtils.getChildValue(p, "title"), DOMUtils.getChildValue(p, "description")));
				} catch (UIDException e) {
					throw new ImportException(e);
				}
			}
			getLogger().logSuccess("Pages", uid, new FormattableString(DOMUtils.getChildValue(p, "title")));
		}
	}
}
