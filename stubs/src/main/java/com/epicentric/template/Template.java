// Stand-in for Vignette Portal's com.epicentric.template.Template (not the product): a template (grid, theme, page…) with its styles.
package com.epicentric.template;

import com.epicentric.repository.RepositoryElement;
import java.util.ArrayList;
import java.util.List;

import com.epicentric.uid.UniquelyIdentifiable;

public class Template implements RepositoryElement {
	private final String uid;
	private final String friendlyID;
	private String title;
	private String description;
	private final List<Style> styles = new ArrayList<Style>();

	public Template(String uid, String friendlyID, String title, String description) {
		this.uid = uid;
		this.friendlyID = friendlyID;
		this.title = title;
		this.description = description;
	}

	public String getUID() {
		return uid;
	}

	public String getUIDType() {
		return "Templates";
	}

	public String getFriendlyID() {
		return friendlyID;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public void addStyle(Style style) {
		styles.add(style);
	}

	/** The style of this template with the UID, or null. */
	public Style getStyleByID(String uid) {
		for (Style style : styles) {
			if (style.getUID().equals(uid)) {
				return style;
			}
		}
		return null;
	}
}
