// Stand-in for Vignette Portal's com.epicentric.navigation.display.MenuItemTreeNode (not the product): an item in a site's navigation tree.
package com.epicentric.navigation.display;

import com.epicentric.navigation.MenuItem;

public class MenuItemTreeNode {
	private final MenuItem menuItem;

	MenuItemTreeNode(MenuItem menuItem) {
		this.menuItem = menuItem;
	}

	public MenuItem getMenuItem() {
		return menuItem;
	}
}
