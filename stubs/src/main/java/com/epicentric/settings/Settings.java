// Stand-in for Vignette Portal's com.epicentric.settings.Settings (not the product): named string settings of a portal object.
package com.epicentric.settings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.epicentric.uid.UniquelyIdentifiable;

public class Settings implements UniquelyIdentifiable {
	private final String uid;
	private final Map<String, String> values = new LinkedHashMap<String, String>();
	private final Map<String, String> secondary = new LinkedHashMap<String, String>();

	public Settings(String uid) {
		this.uid = uid;
	}

	public String getUID() {
		return uid;
	}

	public String getUIDType() {
		return "Settings";
	}

	public String getSetting(String key) {
		return values.get(key);
	}

	public void setSetting(String key, String value) {
		values.put(key, value);
	}

	public void setSecondarySetting(String key, String value) {
		secondary.put(key, value);
	}

	public Set keySet() {
		return values.keySet();
	}

	public void save() throws SettingsException {
		if (sink != null) {
			sink.store(this);
		}
	}

	private SettingsSource source;
	private SettingsSink sink;

	public void setSource(SettingsSource source) {
		this.source = source;
	}

	public void setSink(SettingsSink sink) {
		this.sink = sink;
	}

	public String getSecondarySetting(String key) {
		return secondary.get(key);
	}

	public Set secondaryKeySet() {
		return secondary.keySet();
	}
}
