// Stand-in for Vignette Portal's com.epicentric.template.Theme (not the product): a theme choosing one style per template.
package com.epicentric.template;

import com.epicentric.repository.RepositoryElement;
import java.util.HashMap;
import java.util.Map;

import com.epicentric.uid.UniquelyIdentifiable;

public class Theme implements RepositoryElement {
	private final String uid;
	private String title;
	private String description;
	private final Map<String, Style> styles = new HashMap<String, Style>();

	public Theme(String uid, String title, String description) {
		this.uid = uid;
		this.title = title;
		this.description = description;
	}

	public String getUID() {
		return uid;
	}

	public String getUIDType() {
		return "Themes";
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public void setStyle(Template template, Style style) {
		styles.put(template.getUID(), style);
	}

	public Style getStyle(Template template) {
		return styles.get(template.getUID());
	}
}
