// Stand-in for Vignette Portal's com.epicentric.settings.SettingsUtils (not the product).
package com.epicentric.settings;

public class SettingsUtils {
	public static final Settings EMPTY_SETTINGS = new GenericSettings("");
}
