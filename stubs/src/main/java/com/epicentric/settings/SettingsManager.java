// Stand-in for Vignette Portal's com.epicentric.settings.SettingsManager (not the product): settings in the UID registry; its default sink registers saved settings.
package com.epicentric.settings;

import java.util.Collection;

import com.epicentric.uid.UIDException;
import com.epicentric.uid.UniquelyIdentifiable;
import com.epicentric.uid.internal.UIDRegistry;

public class SettingsManager {
	private static final SettingsManager INSTANCE = new SettingsManager();
	private final SettingsSource source = new SettingsSource() {
		public Collection getAllSettings() {
			return UIDRegistry.getInstance().getObjectsOfType("Settings", Settings.class);
		}
	};
	private final SettingsSink sink = new SettingsSink() {
		public void store(Settings settings) throws SettingsException {
			try {
				UIDRegistry.getInstance().registerUID(settings);
			} catch (UIDException e) {
				throw new SettingsException(e);
			}
		}
	};

	public static SettingsManager getInstance() {
		return INSTANCE;
	}

	public SettingsSource getDefaultSource() {
		return source;
	}

	public SettingsSink getDefaultSink() {
		return sink;
	}

	public Settings getSettings(String uid) throws SettingsException {
		try {
			UniquelyIdentifiable o = UIDRegistry.getInstance().getObjectFromUID(uid);
			if (o instanceof Settings) {
				return (Settings) o;
			}
		} catch (UIDException e) {
			// reported below
		}
		throw new SettingsException("No settings " + uid);
	}
}
