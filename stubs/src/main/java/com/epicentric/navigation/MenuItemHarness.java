// Stand-in for Vignette Portal's com.epicentric.navigation.MenuItemHarness (not the product): the menu manager's handle on a registered item.
package com.epicentric.navigation;

class MenuItemHarness {
	private final MenuItem menuItem;

	MenuItemHarness(MenuItem menuItem) {
		this.menuItem = menuItem;
	}

	MenuItem getMenuItem() {
		return menuItem;
	}

	void release() {
	}
}
