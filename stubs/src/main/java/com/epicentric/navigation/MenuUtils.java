// Stand-in for Vignette Portal's com.epicentric.navigation.MenuUtils (not the product).
package com.epicentric.navigation;

public class MenuUtils {
	public static boolean isMenu(MenuItem item) {
		return item instanceof Menu;
	}

	public static boolean isSharedMenu(MenuItem item) {
		return item instanceof SharedMenu;
	}
}
