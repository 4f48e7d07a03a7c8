// Stand-in for Vignette Portal's com.epicentric.settings.SettingsSink (not the product): where settings are stored.
package com.epicentric.settings;

public interface SettingsSink {
	void store(Settings settings) throws SettingsException;
}
