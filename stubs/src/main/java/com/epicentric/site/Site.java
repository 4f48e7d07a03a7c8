// Stand-in for Vignette Portal's com.epicentric.site.Site (not the product): a portal site with its navigation root menu.
package com.epicentric.site;

import com.epicentric.uid.UIDException;
import com.epicentric.settings.SettingsException;
import com.epicentric.repository.RepositoryManager;
import com.epicentric.repository.Repository;
import com.epicentric.authorization.AuthorizationContext;
import com.epicentric.navigation.Menu;
import com.epicentric.settings.Settings;
import com.epicentric.uid.UniquelyIdentifiable;

public class Site implements UniquelyIdentifiable, AuthorizationContext {
	private final String uid;
	private String title;
	private String description;
	private String dnsName;
	private Menu menu;
	private String mainRepositoryUID;
	private final Settings settings;

	public Site(String uid, String dnsName, String title, String description) {
		this.uid = uid;
		this.dnsName = dnsName;
		this.title = title;
		this.description = description;
		this.settings = new Settings(uid + ".settings");
	}

	public String getUID() {
		return uid;
	}

	public String getUIDType() {
		return "Sites";
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getDNSName() {
		return dnsName;
	}

	public Menu getMenu() {
		return menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public String getMainRepositoryUID() {
		return mainRepositoryUID;
	}

	public void setMainRepositoryUID(String mainRepositoryUID) {
		this.mainRepositoryUID = mainRepositoryUID;
	}

	public Settings getSettings() throws SettingsException {
		return settings;
	}

	/** The repository named by the main repository UID. */
	public Repository getMainRepository() throws UIDException {
		return RepositoryManager.getInstance().getRepository(mainRepositoryUID);
	}
}
