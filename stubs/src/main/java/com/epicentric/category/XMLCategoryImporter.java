// Stand-in for Vignette Portal's com.epicentric.category.XMLCategoryImporter (not the product): imports "category-list" elements: puts the listed members into existing categories.
package com.epicentric.category;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

import com.epicentric.deployment.ImportException;
import com.epicentric.deployment.XMLImporterBase;
import com.epicentric.deployment.XMLMasterImporter;
import com.epicentric.dom.DOMUtils;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;

public class XMLCategoryImporter extends XMLImporterBase {
	public XMLCategoryImporter(XMLMasterImporter masterImporter) {
		super(masterImporter);
	}

	public Collection getResponsibilities() {
		return Collections.singleton("category-list");
	}

	public Collection getDependencies() {
		return Collections.EMPTY_LIST;
	}

	/** Each child "category" names a category url and member UIDs ("member" children). */
	public void importObject(Node node) throws ImportException {
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (!"category".equals(c.getNodeName())) {
				continue;
			}
			try {
				Category category = CategoryManager.getInstance().getCategoryFromURL(DOMUtils.getAttribute(c, "url"));
				for (Node m = c.getFirstChild(); m != null; m = m.getNextSibling()) {
					if ("member".equals(m.getNodeName())) {
						category.addMember(UIDRegistry.getInstance().getObjectFromUID(DOMUtils.getContents(m)));
					}
				}
			} catch (CategoryNotFoundException e) {
				getLogger().logFailure(e, "Categories", DOMUtils.getAttribute(c, "url"), null, null);
			} catch (UIDException e) {
				getLogger().logFailure(e, "Categories", DOMUtils.getAttribute(c, "url"), null, null);
			}
		}
	}
}
