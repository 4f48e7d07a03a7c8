// Stand-in for Vignette Portal's com.epicentric.template.XMLBrandingExporter (not the product): writes branding values as a "branding-list".
package com.epicentric.template;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.epicentric.deployment.XMLExporterBase;
import com.epicentric.deployment.XMLMasterExporter;

public class XMLBrandingExporter extends XMLExporterBase {
	public XMLBrandingExporter(XMLMasterExporter masterExporter) {
		super(masterExporter);
	}

	public Collection getExportableClasses() {
		return Collections.singleton(BrandingValue.class);
	}

	public void exportObject(Object object) {
		if (object instanceof BrandingValue) {
			addExportedObject(object);
		}
	}

	/** branding-list / branding with branding-type, guest-user and the UIDs that apply (a page by its getPage()). */
	public Node getNode() {
		Document doc = getMasterExporter().getDocument();
		Element list = doc.createElement("branding-list");
		for (Object o : getExportedObjects()) {
			BrandingValue value = (BrandingValue) o;
			Element branding = doc.createElement("branding");
			add(doc, branding, "branding-type", value.getType());
			add(doc, branding, "guest-user", String.valueOf(value.isGuestUser()));
			add(doc, branding, "style-uid", (value.getStyle() != null) ? value.getStyle().getUID() : null);
			add(doc, branding, "theme-uid", (value.getTheme() != null) ? value.getTheme().getUID() : null);
			add(doc, branding, "site-uid", (value.getSite() != null) ? value.getSite().getUID() : null);
			add(doc, branding, "template-uid", (value.getTemplate() != null) ? value.getTemplate().getUID() : null);
			add(doc, branding, "menuitem-uid", (value.getMenuItem() != null) ? value.getMenuItem().getUID() : null);
			add(doc, branding, "cell-id", value.getCellID());
			add(doc, branding, "page-uid", pageUID(value));
			list.appendChild(branding);
		}
		return list;
	}

	private static String pageUID(BrandingValue value) {
		try {
			Method getPage = value.getClass().getMethod("getPage");
			Object page = getPage.invoke(value);
			return (page != null) ? (String) page.getClass().getMethod("getUID").invoke(page) : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static void add(Document doc, Element parent, String name, String text) {
		if (text != null) {
			Element e = doc.createElement(name);
			e.appendChild(doc.createTextNode(text));
			parent.appendChild(e);
		}
	}
}
