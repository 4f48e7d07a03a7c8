// Stand-in for Vignette Portal's com.epicentric.settings.GenericSettings (not the product): settings that can be copied.
package com.epicentric.settings;

public class GenericSettings extends Settings implements Cloneable {
	public GenericSettings(String uid) {
		super(uid);
	}

	/** A copy with the same UID and values. */
	public Object clone() throws CloneNotSupportedException {
		GenericSettings copy = new GenericSettings(getUID());
		for (Object key : keySet()) {
			copy.setSetting((String) key, getSetting((String) key));
		}
		for (Object key : secondaryKeySet()) {
			copy.setSecondarySetting((String) key, getSecondarySetting((String) key));
		}
		return copy;
	}
}
