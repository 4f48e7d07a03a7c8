// Stand-in for Vignette Portal's com.vignette.portal.config.ConfigCategory (not the product): a category of the
// configuration console, with its sub-categories by name.
package com.vignette.portal.config;

public class ConfigCategory {
	private final String categoryName;
	private final String displayName;
	private final String[] childCategory;

	public ConfigCategory(String categoryName, String displayName, String... childCategory) {
		this.categoryName = categoryName;
		this.displayName = displayName;
		this.childCategory = childCategory;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isEditable() {
		return true;
	}

	public boolean isDeleteable() {
		return false;
	}

	public String[] getChildCategory() {
		return childCategory.clone();
	}
}
