// Stand-in for Vignette Portal's com.epicentric.template.sqltemplatemanager.SQLTemplate (not the product): a template (type of styles) with its header file.
package com.epicentric.template.sqltemplatemanager;

import com.epicentric.uid.UniquelyIdentifiable;

public class SQLTemplate implements UniquelyIdentifiable {
	private final String uid;
	private final String templateType;
	private final String title;
	private final String description;
	private final String templateHeader;

	public SQLTemplate(String uid, String templateType, String title, String description, String templateHeader) {
		this.uid = uid;
		this.templateType = templateType;
		this.title = title;
		this.description = description;
		this.templateHeader = templateHeader;
	}

	public String getUID() {
		return uid;
	}

	public String getUIDType() {
		return "Templates";
	}

	/** e.g. templatetype_ui_element, templatetype_ui_grid_element, templatetype_page_content_include. */
	public String getTemplateType() {
		return templateType;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/** The header file, relative to the template's directory ("" if none). */
	public String getTemplateHeader() {
		return templateHeader;
	}
}
