// Stand-in for Vignette Portal's com.epicentric.navigation.Menu (not the product): a navigation item holding child items in order.
package com.epicentric.navigation;

import com.epicentric.uid.internal.UIDRegistry;
import com.epicentric.uid.UIDException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class Menu extends MenuItem {
	private final List<MenuItem> items = new ArrayList<MenuItem>();
	private final boolean subMenu;

	Menu(String uid, String stringID, String title, String description, String type, String parentID, boolean subMenu) {
		super(uid, stringID, title, description, type,
				"menuitem_type_shared_menu".equals(type) ? "linktype_nav_block" : "linktype_menu", null, parentID);
		this.subMenu = subMenu;
	}

	/** A site's root menu or a sub-menu ("menuitem_type_menu"). */
	public static Menu create(String uid, String title, String parentID) {
		return new Menu(uid, uid, title, "", "menuitem_type_menu", parentID, parentID != null);
	}

	public Enumeration getMenuItems() {
		return Collections.enumeration(new ArrayList<MenuItem>(items));
	}

	public MenuItem getMenuItemByID(String uid) {
		for (MenuItem item : items) {
			if (item.getUID().equals(uid)) {
				return item;
			}
		}
		return null;
	}

	/** Adds an item at the end of this menu. */
	public void addMenuItem(MenuItem item) {
		makeMenuItemAssociation(item, items.size());
	}

	private void makeMenuItemAssociation(MenuItem item, int position) {
		items.remove(item);
		items.add(Math.max(0, Math.min(position, items.size())), item);
		item.setParentID(getUID());
	}

	public void addSharedMenu(SharedMenu menu) {
		addMenuItem(menu);
	}

	public void addSharedMenuAtPosition(SharedMenu menu, int position) {
		makeMenuItemAssociation(menu, position);
	}

	public int getPosition(String uid) throws MenuException {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUID().equals(uid)) {
				return i;
			}
		}
		return -1;
	}

	public void setPosition(String uid, int position) {
		MenuItem item = getMenuItemByID(uid);
		if (item != null) {
			makeMenuItemAssociation(item, position);
		}
	}

	public void removeMenuItem(String uid) {
		MenuItem item = getMenuItemByID(uid);
		if (item != null) {
			items.remove(item);
		}
	}

	public boolean isSubMenu() {
		return subMenu;
	}

	/** A sub-menu of this menu, registered, at the end. */
	private Menu createMenu(String uid, String stringID, String title, String description, String linkType,
			String linkReference) throws UIDException {
		Menu menu = new Menu(uid, stringID, title, description, "menuitem_type_menu", getUID(), true);
		UIDRegistry.getInstance().registerUID(menu);
		addMenuItem(menu);
		return menu;
	}

	private void cacheMenuItem(MenuItemHarness harness) {
		MenuItem item = harness.getMenuItem();
		if (getMenuItemByID(item.getUID()) == null) {
			addMenuItem(item);
		}
	}

	private void announceMenuAdded(MenuItem item) {
	}
}
