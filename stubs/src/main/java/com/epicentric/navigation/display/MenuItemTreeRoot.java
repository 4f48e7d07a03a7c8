// Stand-in for Vignette Portal's com.epicentric.navigation.display.MenuItemTreeRoot (not the product): a site's navigation tree, walked from its root menu.
package com.epicentric.navigation.display;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.epicentric.navigation.Menu;
import com.epicentric.navigation.MenuItem;
import com.epicentric.navigation.SharedMenu;

public class MenuItemTreeRoot {
	private final Map<String, MenuItemTreeNode> nodes = new LinkedHashMap<String, MenuItemTreeNode>();

	MenuItemTreeRoot(Menu root) {
		if (root != null) {
			add(root);
		}
	}

	private void add(MenuItem item) {
		if (nodes.containsKey(item.getUID())) {
			return;
		}
		nodes.put(item.getUID(), new MenuItemTreeNode(item));
		if (item instanceof Menu) {
			for (Enumeration e = ((Menu) item).getMenuItems(); e.hasMoreElements();) {
				add((MenuItem) e.nextElement());
			}
		}
	}

	public MenuItemTreeNode getMenuItemTreeNode(String uid) {
		return nodes.get(uid);
	}

	private List getSharedMenuUIDList() {
		List<String> list = new ArrayList<String>();
		for (MenuItemTreeNode node : nodes.values()) {
			if (node.getMenuItem() instanceof SharedMenu) {
				list.add(node.getMenuItem().getUID());
			}
		}
		return list;
	}
}
