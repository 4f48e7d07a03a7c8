// Stand-in for Vignette Portal's com.epicentric.navigation.MenuItem (not the product): a navigation item linking to a page, JSP include, site or URL.
package com.epicentric.navigation;

import com.epicentric.settings.GenericSettings;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.epicentric.settings.Settings;
import com.epicentric.uid.UniquelyIdentifiable;

public class MenuItem implements UniquelyIdentifiable {
	private final String uid;
	private String stringID;
	private String title;
	private String description;
	private String type;
	private String linkType;
	private String linkReference;
	private String parentID;
	private String friendlyURI;
	private boolean visible = true;
	private Properties properties = new Properties();
	private Settings settings;
	private final Map<String, String> colors = new HashMap<String, String>();

	MenuItem(String uid, String stringID, String title, String description, String type, String linkType,
			String linkReference, String parentID) {
		this.uid = uid;
		this.stringID = stringID;
		this.title = title;
		this.description = description;
		this.type = type;
		this.linkType = linkType;
		this.linkReference = linkReference;
		this.parentID = parentID;
		this.settings = new GenericSettings(uid + ".settings");
		settings.setSetting("menuitem_setting_title", title);
		settings.setSetting("menuitem_setting_description", description);
		if (linkType != null) {
			settings.setSetting("menuitem_setting_link_type", linkType);
		}
		if (linkReference != null) {
			settings.setSetting("menuitem_setting_link_reference", linkReference);
		}
	}

	/** A plain navigation item ("menuitem_type_menuitem") under the given parent. */
	public static MenuItem create(String uid, String title, String linkType, String linkReference, String parentID) {
		return new MenuItem(uid, uid, title, "", "menuitem_type_menuitem", linkType, linkReference, parentID);
	}

	public String getUID() {
		return uid;
	}

	public String getUIDType() {
		return "Menus";
	}

	public String getStringID() {
		return stringID;
	}

	void setStringID(String stringID) {
		this.stringID = stringID;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public String getLinkType() {
		return linkType;
	}

	public String getLinkReference() {
		return linkReference;
	}

	public String getParentID() {
		return parentID;
	}

	void setParentID(String parentID) {
		this.parentID = parentID;
	}

	public Settings getSettings() {
		return settings;
	}

	private void setSettings(Settings settings) {
		this.settings = settings;
	}

	public void setSetting(String key, String value) {
		settings.setSetting(key, value);
	}

	public String getColor(String key) {
		return colors.get(key);
	}

	public void setColor(String key, String value) {
		colors.put(key, value);
	}

	public void deleteColor(String key) {
		colors.remove(key);
	}

	public String getFriendlyURI() {
		return friendlyURI;
	}

	public void setFriendlyURI(String friendlyURI) {
		this.friendlyURI = friendlyURI;
	}

	private boolean isVisible() {
		return visible;
	}

	private void setVisible(boolean visible) {
		this.visible = visible;
	}

	private Properties getProperties() {
		return properties;
	}

	private void setProperties(Properties properties) {
		this.properties = properties;
	}

	private boolean hasImages() {
		return false;
	}

	public void save() throws MenuException {
	}

	public void setType(String type) {
		this.type = type;
	}
}
