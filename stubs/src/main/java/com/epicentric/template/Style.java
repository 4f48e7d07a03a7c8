// Stand-in for Vignette Portal's com.epicentric.template.Style (not the product): a style (grid, JSP include, secondary page…) of a template, with its primary file.
package com.epicentric.template;

import com.epicentric.repository.RepositoryElement;
import com.epicentric.uid.UniquelyIdentifiable;

public class Style implements RepositoryElement {
	private final String uid;
	private final String uidType;
	private final String templateUID;
	private String title;
	private String description;
	private String primaryFilename;
	private String relativePath;

	public Style(String uid, String uidType, String templateUID, String title, String description,
			String relativePath, String primaryFilename) {
		this.uid = uid;
		this.uidType = uidType;
		this.templateUID = templateUID;
		this.title = title;
		this.description = description;
		this.relativePath = relativePath;
		this.primaryFilename = primaryFilename;
	}

	public String getUID() {
		return uid;
	}

	public String getUIDType() {
		return uidType;
	}

	public String getTemplateUID() {
		return templateUID;
	}

	public String getTemplateFriendlyID() {
		return templateUID;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrimaryFilename() {
		return primaryFilename;
	}

	public String getRelativePath() {
		return relativePath;
	}
}
