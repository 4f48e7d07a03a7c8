// Stand-in for Vignette Portal's com.epicentric.navigation.MenuManager (not the product): the navigation items registered in the UID registry.
package com.epicentric.navigation;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.epicentric.common.listgenerator.PagedIterator;
import com.epicentric.uid.internal.UIDRegistry;

public class MenuManager {
	private static final MenuManager INSTANCE = new MenuManager();

	public static MenuManager getInstance() {
		return INSTANCE;
	}

	/** The navigation blocks (shared menus). */
	public PagedIterator getList(String sortBy, boolean descending, List filters, int pageSize) {
		List<SharedMenu> list = UIDRegistry.getInstance().getObjectsOfType("Menus", SharedMenu.class);
		if ("sort_by_title".equals(sortBy)) {
			Collections.sort(list, new Comparator<SharedMenu>() {
				public int compare(SharedMenu a, SharedMenu b) {
					return a.getTitle().compareTo(b.getTitle());
				}
			});
		}
		if (descending) {
			Collections.reverse(list);
		}
		return new PagedIterator(list, pageSize);
	}

	public MenuItem getObjectFromUID(String uid) {
		for (MenuItem item : UIDRegistry.getInstance().getObjectsOfType("Menus", MenuItem.class)) {
			if (item.getUID().equals(uid)) {
				return item;
			}
		}
		return null;
	}

	public void deleteObjectFromUID(String uid) {
		UIDRegistry.getInstance().unregisterUID(uid);
	}

	private boolean isStringIDUnique(String stringID) {
		for (MenuItem item : UIDRegistry.getInstance().getObjectsOfType("Menus", MenuItem.class)) {
			if (stringID.equals(item.getStringID())) {
				return false;
			}
		}
		return true;
	}
}
