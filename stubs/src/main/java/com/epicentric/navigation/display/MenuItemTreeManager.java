// Stand-in for Vignette Portal's com.epicentric.navigation.display.MenuItemTreeManager (not the product): builds a site's navigation tree.
package com.epicentric.navigation.display;

import com.epicentric.site.Site;
import com.epicentric.user.User;

public class MenuItemTreeManager {
	private static final MenuItemTreeManager INSTANCE = new MenuItemTreeManager();

	public static MenuItemTreeManager getInstance() {
		return INSTANCE;
	}

	/** The tree as a user sees it (every item: no per-user filtering here). */
	public MenuItemTreeRoot getMenuItemTree(Site site, User user) {
		return getMenuItemTree(site);
	}

	private MenuItemTreeRoot getMenuItemTree(Site site) {
		return new MenuItemTreeRoot(site.getMenu());
	}
}
