// Stand-in for Vignette Portal's com.epicentric.page.DOMGenerator (not the product): writes pages as "page" elements.
package com.epicentric.page;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.epicentric.deployment.DeploymentLogger;
import com.epicentric.i18n.format.FormattableString;

public class DOMGenerator extends com.epicentric.deployment.DOMGenerator {
	public DOMGenerator(Document document, DeploymentLogger logger) {
		super(document, logger);
	}

	public void visitPage(Page page, String siteUID) {
		Element e = document.createElement("page");
		add(e, "uid", page.getUID());
		add(e, "title", page.getTitle());
		add(e, "description", page.getDescription());
		add(e, "site-uid", siteUID);
		fragment.appendChild(e);
		getLogger().logSuccess("Pages", page.getUID(), new FormattableString(page.getTitle()));
	}

	private void add(Element parent, String name, String text) {
		if (text != null) {
			Element e = document.createElement(name);
			e.appendChild(document.createTextNode(text));
			parent.appendChild(e);
		}
	}
}
