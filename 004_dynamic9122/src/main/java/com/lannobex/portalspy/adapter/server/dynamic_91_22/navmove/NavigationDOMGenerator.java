/*
 * Builds a DOM fragment that describes a navigation tree for a deployment export. visitMenuItem is
 * the entry point: it appends one menu or menu-item element to the inherited fragment and fills it
 * through visitMenu, which recurses into child menus, or through visitLeaf for plain items. Both
 * fill the same kinds of child elements (type, UIDs, color, friendly URI, visibility, properties,
 * parent and position) and use the site UID given at construction as the site context.
 * getOwnerSiteUID works out which site owns a shared menu. Deployment results go to the inherited
 * logger, with one success entry for each menu or item written.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.common.website.RepositoryUtils;
import com.epicentric.deployment.DOMGenerator;
import com.epicentric.deployment.DeploymentLogger;
import com.epicentric.dom.DOMUtils;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.navigation.Menu;
import com.epicentric.navigation.MenuException;
import com.epicentric.navigation.MenuItem;
import com.epicentric.navigation.MenuUtils;
import com.epicentric.site.Site;
import com.epicentric.site.SiteException;
import com.epicentric.site.SiteManager;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.log.LogWrapper;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NavigationDOMGenerator extends DOMGenerator {
    /**
     * Used only by getOwnerSiteUID to record site and repository lookup errors; per-item
     * deployment outcomes go to getLogger() instead.
     */
    private static final LogWrapper LOG = new LogWrapper(NavigationDOMGenerator.class);

    // XML document structure
    public static final String MENU_LIST_NODE = "menu-list";
    /**
     * Element names written by the visit methods; menus and plain items share most of them, and
     * only menus add sub-menu and child-list.
     */
    public static final String MENU_NODE = "menu";
    public static final String MENU_ITEM_NODE = "menu-item";
    public static final String CHILD_LIST_NODE = "child-list";
    public static final String TYPE_NODE = "type";
    public static final String UID_NODE = "uid";
    public static final String STRING_ID_NODE = "string-id";
    public static final String SUB_MENU_NODE = "sub-menu";
    public static final String SETTINGS_UID_NODE = "settings-uid";
    public static final String SITE_UID_NODE = "site-uid";
    public static final String COLOR_NODE = "color";
    public static final String PARENT_UID_NODE = "parent-uid";
    public static final String POSITION_NODE = "position";
    public static final String FRIENDLYURI_NODE = "friendly-uri";
    public static final String OWNERSITE_UID = "owner-site-uid";
    public static final String VISIBLE_NODE = "visible";
    public static final String PROPERTIES_ELEMENT = "properties";
    public static final String PROPERTY_ELEMENT = "property";
    /**
     * Despite the ELEMENT suffix, getPropertiesElement writes key and value as attributes of each
     * property element.
     */
    public static final String PROPERTY_KEY_ELEMENT = "key";
    public static final String PROPERTY_VALUE_ELEMENT = "value";

    /**
     * Written into every site-uid element, passed as the site for color lookups, and used as the
     * last fallback owner in getOwnerSiteUID.
     */
    private String siteUID;
    /**
     * When true, only the menu visited at level 0 lists its children; menus nested below it get an
     * empty child-list.
     */
    private boolean restrictNesting = false;

    /**
     * Keeps the full-depth export, with restrictNesting false.
     */
    public NavigationDOMGenerator(Document document, String siteUID, DeploymentLogger logger) {
	this(document, siteUID, logger, false);
    }

    public NavigationDOMGenerator(Document document, String siteUID, DeploymentLogger logger, boolean restrictNesting) {
	super(document, logger);
	this.siteUID = siteUID;
	this.restrictNesting = restrictNesting;
    }

    private String getSiteUID() {
	return siteUID;
    }

    /**
     * Entry point for one navigation item; a menu starts the recursion at level 0 with no known
     * parent, so visitMenu falls back to the root menu of the owning site.
     */
    public void visitMenuItem(MenuItem menuItem) {
	if (MenuUtils.isMenu(menuItem)) {
	    Element node = document.createElement(MENU_NODE);
	    fragment.appendChild(node);
	    visitMenu(node, (Menu) menuItem, null, 0);
	} else {
	    Element node = document.createElement(MENU_ITEM_NODE);
	    fragment.appendChild(node);
	    visitLeaf(node, menuItem);
	}
    }

    /**
     * level counts the recursion depth from the entry menu and matters only when restrictNesting
     * is set; parentMenu is the menu whose child-list holds this node, or null at the top.
     */
    private void visitMenu(Element node, Menu menu, Menu parentMenu, int level) {
	Element item;

	item = document.createElement(TYPE_NODE);
	item.appendChild(document.createTextNode(menu.getType()));
	node.appendChild(item);

	item = document.createElement(UID_NODE);
	item.appendChild(document.createTextNode(menu.getUID()));
	node.appendChild(item);

	item = document.createElement(STRING_ID_NODE);
	item.appendChild(document.createTextNode(menu.getStringID()));
	node.appendChild(item);

	// Empty marker element: its presence, not any content, flags a sub-menu.
	if (menu.isSubMenu()) {
	    node.appendChild(document.createElement(SUB_MENU_NODE));
	}

	item = document.createElement(SETTINGS_UID_NODE);
	item.appendChild(document.createTextNode(menu.getSettings().getUID()));
	node.appendChild(item);

	item = document.createElement(SITE_UID_NODE);
	item.appendChild(document.createTextNode(getSiteUID()));
	node.appendChild(item);

	item = document.createElement(COLOR_NODE);
	item.appendChild(document.createTextNode(menu.getColor(getSiteUID())));
	node.appendChild(item);

	// owner-site-uid is written only when the nav block for this UID is a shared menu; its value
	// comes from getOwnerSiteUID.
	Menu sharedMenu = NavUtils.getNavBlock(menu.getUID());
	if (sharedMenu != null && sharedMenu.getType().equals("menuitem_type_shared_menu")) {
	    String ownerUID = getOwnerSiteUID(sharedMenu, siteUID);
	    item = document.createElement(OWNERSITE_UID);
	    item.appendChild(document.createTextNode(ownerUID));
	    node.appendChild(item);
	}

	// A top-level menu has no parent supplied by the caller, so the root menu of the site holding
	// it stands in; any lookup failure is ignored, and the menu is then written without position
	// or parent-uid.
	if (parentMenu == null) {
	    try {
		Site s = MenuItemDeploymentManager.getSiteForMenuItem(menu);
		if (s != null) {
		    parentMenu = s.getMenu();
		}
	    } catch (Exception e) {
		// do nothing

	    }
	}

	item = document.createElement(FRIENDLYURI_NODE);
	item.appendChild(document.createTextNode(NavUtils.getFriendlyURI(menu)));
	node.appendChild(item);

	item = document.createElement(VISIBLE_NODE);
	item.appendChild(document.createTextNode(String.valueOf(NavUtils.isMenuVisible(menu))));
	node.appendChild(item);

	item = getPropertiesElement(document, menu);
	node.appendChild(item);

	String parentID = null;

	if (parentMenu != null) {
	    // The menu's own parent ID wins, and the parent menu's UID is used only when that ID is
	    // null; for example, a top menu with no recorded parent gets the site root menu's UID.
	    parentID = (menu.getParentID() != null) ? menu.getParentID() : parentMenu.getUID();
	    try {
		item = document.createElement(POSITION_NODE);
		// Position is the index the parent menu reports for this UID; if it cannot be resolved,
		// the failure is logged at level 2 and parent-uid is still written.
		item.appendChild(document.createTextNode(Integer.toString(parentMenu.getPosition(menu.getUID()))));
		node.appendChild(item);
	    } catch (MenuException ex) {
		getLogger().log(2, "MenuItems", menu.getTitle(),
			new FormattableString(menu.getTitle(), Locale.US),
			new FormattableString("Unable to resolve menu position", Locale.US));
	    }
	}

	if (parentID != null) {
	    item = document.createElement(PARENT_UID_NODE);
	    item.appendChild(document.createTextNode(parentID));
	    node.appendChild(item);
	}

	// Appended even when no children follow, so every menu element carries a child-list.
	Element childListNode = document.createElement(CHILD_LIST_NODE);
	node.appendChild(childListNode);

	Enumeration children = menu.getMenuItems();

	// With restrictNesting false, this loop runs until the children are used up; with it true, the
	// loop runs only at level 0, so a level-1 sub-menu stops before reading any child.
	while (((restrictNesting == true) && (level < 1)) || (restrictNesting == false)) {
	    if (children.hasMoreElements() == false)
		break;

	    MenuItem child = (MenuItem) children.nextElement();

	    if (MenuUtils.isMenu(child)) {
		Element menuNode = document.createElement(MENU_NODE);
		childListNode.appendChild(menuNode);
		// The current menu is passed as the parent, so a nested menu's position is asked of this
		// menu, and the level grows by one.
		visitMenu(menuNode, (Menu) child, menu, level + 1);
	    } else {
		Element menuItemNode = document.createElement(MENU_ITEM_NODE);
		childListNode.appendChild(menuItemNode);
		visitLeaf(menuItemNode, child);
	    }
	}
	// Logged after the whole subtree has been written, so inner menus log success before their
	// parents.
	getLogger().logSuccess("Menus", menu.getTitle(), new FormattableString(menu.getTitle(), Locale.US));
    }

    /**
     * Writes a non-menu item; unlike visitMenu it has no parent fallback, so parent-uid and
     * position are written only when the item records a parent ID.
     */
    private void visitLeaf(Element node, MenuItem menuItem) {
	Element item;

	item = document.createElement(TYPE_NODE);
	item.appendChild(document.createTextNode(menuItem.getType()));
	node.appendChild(item);

	item = document.createElement(UID_NODE);
	item.appendChild(document.createTextNode(menuItem.getUID()));
	node.appendChild(item);

	item = document.createElement(STRING_ID_NODE);
	item.appendChild(document.createTextNode(menuItem.getStringID()));
	node.appendChild(item);

	item = document.createElement(SETTINGS_UID_NODE);
	item.appendChild(document.createTextNode(menuItem.getSettings().getUID()));
	node.appendChild(item);

	item = document.createElement(SITE_UID_NODE);
	item.appendChild(document.createTextNode(getSiteUID()));
	node.appendChild(item);

	item = document.createElement(COLOR_NODE);
	item.appendChild(document.createTextNode(menuItem.getColor(getSiteUID())));
	node.appendChild(item);
	
	Menu sharedMenu = NavUtils.getNavBlock(menuItem.getUID());
        if (sharedMenu != null && sharedMenu.getType().equals("menuitem_type_shared_menu")) {
    	    String ownerUID = getOwnerSiteUID(sharedMenu, siteUID);
	    item = document.createElement(OWNERSITE_UID);
	    item.appendChild(document.createTextNode(ownerUID));
	    node.appendChild(item);
	}

	item = document.createElement(FRIENDLYURI_NODE);
	item.appendChild(document.createTextNode(NavUtils.getFriendlyURI(menuItem)));
	node.appendChild(item);

	item = document.createElement(VISIBLE_NODE);
	item.appendChild(document.createTextNode(String.valueOf(NavUtils.isMenuVisible(menuItem))));
	node.appendChild(item);

	item = getPropertiesElement(document, menuItem);
	node.appendChild(item);

	if (menuItem.getParentID() != null) {
	    item = document.createElement(PARENT_UID_NODE);
	    item.appendChild(document.createTextNode(menuItem.getParentID()));
	    node.appendChild(item);

	    try {
		// The parent is resolved through the UID registry and cast to Menu; if the UID or the
		// position cannot be resolved, the error is logged at level 2 and the position element is
		// left out, while parent-uid stays.
		Menu parent = (Menu) UIDRegistry.getInstance().getObjectFromUID(menuItem.getParentID());
		item = document.createElement(POSITION_NODE);
		item.appendChild(document.createTextNode(Integer.toString(parent.getPosition(menuItem.getUID()))));
		node.appendChild(item);
	    } catch (UIDException ex) {
		getLogger().log(2, "MenuItems", menuItem.getTitle(),
			new FormattableString(menuItem.getTitle(), Locale.US),
			new FormattableString("Unable to resolve parentID", Locale.US));
	    } catch (MenuException ex) {
		getLogger().log(2, "MenuItems", menuItem.getTitle(),
			new FormattableString(menuItem.getTitle(), Locale.US),
			new FormattableString("Unable to resolve menu position", Locale.US));
	    }
	}
	// Success is logged even when the parent or position lookup failed.
	getLogger().logSuccess("MenuItems", menuItem.getTitle(),
		new FormattableString(menuItem.getTitle(), Locale.US));
    }

    /**
     * Writes one property element for each entry of the item's menu properties, with key and value
     * as attributes; the order follows the Properties key enumeration, and an empty set gives an
     * empty properties element.
     */
    Element getPropertiesElement(Document document, MenuItem menuItem) {
	Element propertiesElement = DOMUtils.createElement(document, PROPERTIES_ELEMENT, null);
	Properties props = NavUtils.getMenuProperties(menuItem);
	Enumeration enumerator = props.keys();
	while (enumerator.hasMoreElements()) {
	    Element propertyElement = DOMUtils.createElement(document, PROPERTY_ELEMENT, null);
	    String key = (String) enumerator.nextElement();
	    String value = props.getProperty(key);

	    propertyElement.setAttribute(PROPERTY_KEY_ELEMENT, key);
	    propertyElement.setAttribute(PROPERTY_VALUE_ELEMENT, value);
	    propertiesElement.appendChild(propertyElement);
	}
	return propertiesElement;
    }

    /**
     * Picks the owner site of a menu: the first site containing the item whose main repository
     * holds it, otherwise the system admin site if its repository holds it, otherwise the given
     * siteUID.
     */
    public static String getOwnerSiteUID(Menu parent, String siteUID) {
	String ownerSiteUID = null;
	// Find the site this object belongs to.
	List sitelist = RepositoryUtils.getSitesContainingItem(parent);

	if (sitelist.size() > 0) {
	    Iterator iter = sitelist.iterator();
	    while (iter.hasNext()) {
		Site site = (Site) iter.next();
		// A site whose main repository cannot be read is logged and skipped, so the sites after it
		// are still tried.
		try {

		    if (site.getMainRepository().contains(parent, site.getMainRepository())) {
			ownerSiteUID = site.getUID();
			break;
		    }
		} catch (UIDException e) {
		    LOG.error("XMLNavigationImporter.getOwnerSite: Not able to get main repository of the site.",
			    e);
		}
	    }
	}

	// If the admin site or its repository cannot be obtained, the error is logged, and null is
	// returned when no site matched earlier.
	try {
	    if (ownerSiteUID == null) {
		// use the admin site if the item belongs to its repository,
		// otherwise the given site
		Site adminSite = SiteManager.getInstance().getSystemAdminSite();
		if (adminSite.getMainRepository().contains(parent, adminSite.getMainRepository())) {
		    ownerSiteUID = adminSite.getUID();
		} else {
		    ownerSiteUID = siteUID;
		}
	    }
	} catch (SiteException e) {
	    LOG.error("XMLNavigationImporter.getOwnerSite: Not able to get Admin site.", e);
	} catch (UIDException e) {
	    LOG.error("XMLNavigationImporter.getOwnerSite: Not able to get Main Repository of Admin site.", e);
	}

	return ownerSiteUID;
    }
}
