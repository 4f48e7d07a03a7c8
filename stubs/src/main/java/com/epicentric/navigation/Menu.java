// Stand-in for Vignette Portal's com.epicentric.navigation.Menu (not the product): a navigation item holding child items in order.
package com.epicentric.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class Menu extends MenuItem {
	private final List<MenuItem> items = new ArrayList<MenuItem>();
	private final boolean subMenu;

	Menu(String uid, String stringID, String title, String description, String type, String parentID, boolean subMenu) {
		super(uid, stringID, title, description, type, null, null, parentID);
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

	public int getPosition(String uid) {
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
}
