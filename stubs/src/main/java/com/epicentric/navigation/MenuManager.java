// Stand-in for Vignette Portal's com.epicentric.navigation.MenuManager (not the product): the navigation items registered in the UID registry.
package com.epicentric.navigation;

import com.epicentric.uid.UIDNotFoundException;
import com.epicentric.uid.UIDException;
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

	public MenuItem getObjectFromUID(String uid) throws UIDException {
		for (MenuItem item : UIDRegistry.getInstance().getObjectsOfType("Menus", MenuItem.class)) {
			if (item.getUID().equals(uid)) {
				return item;
			}
		}
		throw new UIDNotFoundException(uid);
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

	/** A top-level menu, registered. */
	private Menu createMenu(String uid, String stringID, String title, String description, String linkType,
			String linkReference, String parentID) throws UIDException {
		Menu menu = new Menu(uid, stringID, title, description, "menuitem_type_menu", parentID, false);
		UIDRegistry.getInstance().registerUID(menu);
		return menu;
	}

	/** A navigation block, registered. */
	private SharedMenu createSharedMenu(String uid, String stringID, String title, String description,
			String linkType, String linkReference) throws UIDException {
		SharedMenu menu = SharedMenu.create(uid, title);
		menu.setStringID(stringID);
		UIDRegistry.getInstance().registerUID(menu);
		return menu;
	}

	/** Registers a new item and hands out its harness. */
	private MenuItemHarness createMenuItemHarness(MenuItem item) throws UIDException {
		UIDRegistry.getInstance().registerUID(item);
		return new MenuItemHarness(item);
	}

	private MenuItemHarness getMenuItemHarness(String uid) {
		try {
			return new MenuItemHarness(getObjectFromUID(uid));
		} catch (UIDException e) {
			return null;
		}
	}
}
