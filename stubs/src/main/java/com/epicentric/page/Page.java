// Stand-in for Vignette Portal's com.epicentric.page.Page (not the product): a portal page with the portlets placed on it.
package com.epicentric.page;

import com.epicentric.repository.RepositoryElement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.epicentric.uid.UniquelyIdentifiable;

public class Page implements RepositoryElement {
	private final String uid;
	private String title;
	private String description;
	private final List<String> portletUIDs = new ArrayList<String>();

	public Page(String uid, String title, String description) {
		this.uid = uid;
		this.title = title;
		this.description = description;
	}

	public String getUID() {
		return uid;
	}

	public String getUIDType() {
		return "Pages";
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public void addPortletUID(String portletUID) {
		portletUIDs.add(portletUID);
	}

	public List<String> getPortletUIDs() {
		return portletUIDs;
	}

	/** One divider with one cell; the portlets sit in that cell. */
	public PageLayout getPageLayout() {
		return new PageLayout(new int[] { 1 });
	}

	public Iterator getAllPageModuleSets() throws PageException {
		PageModuleSet set = new PageModuleSet();
		for (String portletUID : portletUIDs) {
			set.addPortletUID(0, 0, portletUID);
		}
		return Collections.singletonList(set).iterator();
	}
}
