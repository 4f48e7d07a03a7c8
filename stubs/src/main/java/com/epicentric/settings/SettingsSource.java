// Stand-in for Vignette Portal's com.epicentric.settings.SettingsSource (not the product): where settings are read from.
package com.epicentric.settings;

import java.util.Collection;

public interface SettingsSource {
	Collection getAllSettings() throws SettingsException;
}
