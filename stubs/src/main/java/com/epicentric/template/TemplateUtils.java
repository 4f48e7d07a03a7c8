// Stand-in for Vignette Portal's com.epicentric.template.TemplateUtils (not the product): where templates live, the default grid template.
package com.epicentric.template;

public class TemplateUtils {
	public static final String DEFAULT_GRID_FRIENDLY_ID = "epi:template:default_grid_friendly_id";

	public static Template getDefaultGridTemplate() {
		return TemplateManager.getInstance().getTemplateByFriendlyID(DEFAULT_GRID_FRIENDLY_ID);
	}

	/** Web-app relative folder of the template files. */
	public static String getTemplatesDefaultRelativePath() {
		return "/templates";
	}
}
