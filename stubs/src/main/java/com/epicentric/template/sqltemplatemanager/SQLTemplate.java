// Stand-in for Vignette Portal's com.epicentric.template.sqltemplatemanager.SQLTemplate (not the product): a template (type of styles) with its header file.
package com.epicentric.template.sqltemplatemanager;

import com.epicentric.template.Template;

public class SQLTemplate extends Template {
	private final String templateType;
	private final String templateHeader;

	public SQLTemplate(String uid, String templateType, String title, String description, String templateHeader) {
		super(uid, uid, title, description);
		this.templateType = templateType;
		this.templateHeader = templateHeader;
	}

	/** e.g. templatetype_ui_element, templatetype_ui_grid_element, templatetype_page_content_include. */
	public String getTemplateType() {
		return templateType;
	}

	/** The header file, relative to the template's directory ("" if none). */
	public String getTemplateHeader() {
		return templateHeader;
	}
}
