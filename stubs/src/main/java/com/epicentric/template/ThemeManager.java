// Stand-in for Vignette Portal's com.epicentric.template.ThemeManager (not the product): the themes registered in the UID registry.
package com.epicentric.template;

import java.util.Collections;
import java.util.Enumeration;

import com.epicentric.uid.internal.UIDRegistry;

public class ThemeManager {
	private static final ThemeManager INSTANCE = new ThemeManager();

	public static ThemeManager getInstance() {
		return INSTANCE;
	}

	public Enumeration getAllThemes() {
		return Collections.enumeration(UIDRegistry.getInstance().getObjectsOfType("Themes", Theme.class));
	}

	public Theme getThemeByUID(String uid) {
		for (Theme theme : UIDRegistry.getInstance().getObjectsOfType("Themes", Theme.class)) {
			if (theme.getUID().equals(uid)) {
				return theme;
			}
		}
		return null;
	}
}
