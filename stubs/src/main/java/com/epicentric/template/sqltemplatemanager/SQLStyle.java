// Stand-in for Vignette Portal's com.epicentric.template.sqltemplatemanager.SQLStyle (not the product): a style kept in the portal database.
package com.epicentric.template.sqltemplatemanager;

import com.epicentric.template.Style;

public class SQLStyle extends Style {
	public SQLStyle(String uid, String uidType, String templateUID, String title, String description, String relativePath,
			String primaryFilename) {
		super(uid, uidType, templateUID, title, description, relativePath, primaryFilename);
	}
}
