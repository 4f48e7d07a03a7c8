// Stand-in for Vignette Portal's com.epicentric.navigation.SharedMenu (not the product): a navigation block that sites can share.
package com.epicentric.navigation;

import com.epicentric.repository.RepositoryElement;

public class SharedMenu extends Menu implements RepositoryElement {
	SharedMenu(String uid, String stringID, String title, String description) {
		super(uid, stringID, title, description, "menuitem_type_shared_menu", null, false);
	}

	public static SharedMenu create(String uid, String title) {
		return new SharedMenu(uid, uid, title, "");
	}
}
