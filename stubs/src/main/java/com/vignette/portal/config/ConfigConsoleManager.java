// Stand-in for Vignette Portal's com.vignette.portal.config.ConfigConsoleManager (not the product): the configuration
// console's categories and properties, in memory (a host puts them in with addCategory).
package com.vignette.portal.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigConsoleManager {
	private static final Map<String, ConfigCategory> CATEGORIES = new LinkedHashMap<String, ConfigCategory>();
	private static final Map<String, List<ConfigProperty>> PROPERTIES = new LinkedHashMap<String, List<ConfigProperty>>();
	private static final List<String> TOP_LEVEL = new ArrayList<String>();

	/** Adds a category with its properties; top level unless another category names it as a child. */
	public static synchronized void addCategory(ConfigCategory category, boolean topLevel, ConfigProperty... properties) {
		CATEGORIES.put(category.getCategoryName(), category);
		List<ConfigProperty> list = new ArrayList<ConfigProperty>();
		for (ConfigProperty p : properties) {
			list.add(p);
		}
		PROPERTIES.put(category.getCategoryName(), list);
		if (topLevel) {
			TOP_LEVEL.add(category.getCategoryName());
		}
	}

	public String[] getTopLevelCategoryNames() {
		synchronized (ConfigConsoleManager.class) {
			return TOP_LEVEL.toArray(new String[0]);
		}
	}

	public ConfigCategory getConfigCategory(String categoryName) {
		synchronized (ConfigConsoleManager.class) {
			return CATEGORIES.get(categoryName);
		}
	}

	public List getConfigPropertiesForACategory(String categoryName) {
		synchronized (ConfigConsoleManager.class) {
			List<ConfigProperty> list = PROPERTIES.get(categoryName);
			return (list != null) ? new ArrayList<ConfigProperty>(list) : new ArrayList<ConfigProperty>();
		}
	}

	/** The property's new value is already set on it: nothing more to keep in memory. */
	public void setConfigProperty(ConfigProperty property) {
	}
}
