/*
 * Imports menus and menu items from a "menu-list" XML element into the portal navigation store,
 * creating each one that cannot be found by UID and updating those that can. importObject sends
 * each top-level "menu" or "menu-item" child to importMenu or importMenuItem, and importMenu walks
 * nested child lists depth-first through populateChildren. Every import reads its fields from
 * child elements, applies string ID, settings, friendly URI, visibility, properties and per-site
 * color, and then positions the object under its parent before saving. Updated menus push a
 * MenuUpdateUndoOperation snapshot, and new submenus push an undo that detaches them from the
 * parent. Non-public creation methods and the base class's imported-objects collection are reached
 * through reflection.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.deployment.ImportException;
import com.epicentric.deployment.XMLImporterBase;
import com.epicentric.deployment.XMLMasterImporter;
import com.epicentric.dom.DOMUtils;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.navigation.Menu;
import com.epicentric.navigation.MenuException;
import com.epicentric.navigation.MenuItem;
import com.epicentric.navigation.MenuManager;
import com.epicentric.navigation.SharedMenu;
import com.epicentric.settings.GenericSettings;
import com.epicentric.settings.Settings;
import com.epicentric.settings.SettingsException;
import com.epicentric.settings.SettingsManager;
import com.epicentric.site.Site;
import com.epicentric.site.SiteException;
import com.epicentric.site.SiteManager;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.log.LogWrapper;
import com.vignette.portal.util.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>XML content importer for the menus and menu items.</p>
 */
public class XMLNavigationImporter extends XMLImporterBase {

    /**
     * Diagnostic log for debug traces, warnings and errors. Import results are reported separately
     * through getLogger().
     */
    private static final LogWrapper LOG = new LogWrapper(XMLNavigationImporter.class);

    /**
     * Undo for menu updates. The undo action sets back all the old
     * properties of the menu.
     */
    class MenuUpdateUndoOperation implements UndoOperation {
        // Target menu/menu item
        private Menu orig;

        // For setting/restoring friendly URI
        private String friendlyURI, siteUID, ownersiteUID;

        // Things that need to be saved and restored locally
        private String type, stringId, color;
        /**
         * This is a clone, so later edits to the live menu settings during the import cannot
         * change the snapshot.
         */
        private Settings settings;
        /**
         * Snapshot of visibility, read through NavUtils before the import changes it.
         */
        private boolean visible;
        private Properties props;
        /**
         * Each entry is a two-element array {child UID, child type}, stored in the menu's current
         * child order. The list index is the position restored by undo.
         */
        private List childrenIDs;

        /**
         * Must be built before the import changes the menu, because every field is read from the
         * live menu here. The clone of the settings can throw CloneNotSupportedException.
         */
        public MenuUpdateUndoOperation(Menu orig, String friendlyURI, String siteUID, String ownersiteUID) throws CloneNotSupportedException {
            this.orig = orig;

            this.friendlyURI = friendlyURI;
            this.siteUID = siteUID;
            this.ownersiteUID = ownersiteUID;

            // Save old values
            stringId = orig.getStringID();
            type = orig.getType();
            // The settings must be a GenericSettings at runtime, because clone is called on that
            // type.
            settings = (Settings)((GenericSettings)orig.getSettings()).clone();
            visible = NavUtils.isMenuVisible(orig);
            props = NavUtils.getMenuProperties(orig);
            // Only the color for the given siteUID is captured, so undo restores that one site's
            // color.
            color = orig.getColor(siteUID);

            // Get the children
            childrenIDs = new ArrayList();
            // Enumeration order is the current child order and becomes the index used in undo.
            for (Enumeration e = orig.getMenuItems(); e.hasMoreElements(); ) {
                MenuItem mi = (MenuItem) e.nextElement();
                childrenIDs.add(new String[] { mi.getUID(), mi.getType() });
            }
        }

        /**
         * Reverts the menu object.
         *
         */
        public void undo() throws UndoFailedException {
            // 0) Restore type, string ID, settings, and friendly URI first
            orig.setType(type);
            // Type, string ID and settings are restored before the friendly URI, children and
            // save. The save at the end then persists all of them together.
            NavUtils.setMenuStringID(orig, stringId);
            NavUtils.copySettings(settings, orig);
            try {
                // This re-applies the friendly URI passed to the constructor, which importMenu
                // sets to the imported value. A blank URI makes this step do nothing.
                setFriendlyURI(orig, friendlyURI, siteUID, ownersiteUID);
            } catch (ImportException ex) {
                throw new UndoFailedException(ex);
            }

            // 1) Set visibility
            NavUtils.setMenuVisible(orig, visible);

            // 2) Set properties
            NavUtils.setMenuProperties(orig, props);

            // 3) Set color
            orig.setColor(siteUID, color);

            // 4) Add the children in proper order
            try {
                // The counter advances together with the iterator, so each saved child goes back
                // to the index it had when the snapshot was taken.
                int i = 0;
                for (Iterator it = childrenIDs.iterator(); it.hasNext(); i++) {
                    String[] mitem = (String[])it.next();
                    String childUID = mitem[0], type = mitem[1];
                    // Shared menus are re-attached at their position. Other children are only
                    // moved, which relies on them still being attached to the menu.
                    if (type.equals("menuitem_type_shared_menu")) {
                        SharedMenu sharedMenu = (SharedMenu) UIDRegistry.getInstance().getObjectFromUID(childUID);
                        orig.addSharedMenuAtPosition(sharedMenu, i);
                    } else {
                        // Look up the child so that a missing one fails the undo
                        UIDRegistry.getInstance().getObjectFromUID(childUID);
                        // Ordinary children are moved by UID to the saved index.
                        orig.setPosition(childUID, i);
                    }
                }
                // A single save persists every restored value and the reordering. A MenuException
                // or UIDException from any step makes the whole undo fail.
                orig.save();
            } catch (MenuException ex) {
                throw new UndoFailedException(ex);
            } catch (UIDException ex) {
                throw new UndoFailedException(ex);
            }
        }
    }

    /**
     * The master importer is passed to the base class, which this importer uses for logging and
     * for tracking imported objects.
     */
    public XMLNavigationImporter(XMLMasterImporter masterImporter) {
        super(masterImporter);
    }

    /**
     * Tells the master importer that this importer handles "menu-list" elements.
     */
    public Collection getResponsibilities() {
        return Collections.singleton("menu-list");
    }

    /**
     * Menu import declares "page-list" and "preferences" content as its dependencies. A fresh list
     * is returned on each call.
     */
    public Collection getDependencies() {
        List dependencies = new ArrayList();
        dependencies.add("page-list");
        dependencies.add("preferences");
        return dependencies;
    }

    /**
     * A node with any other name is ignored. Children other than "menu" and "menu-item", such as
     * whitespace text nodes, are skipped. A top-level "menu-item" always goes to importMenuItem,
     * whatever its type.
     */
    public void importObject(Node menuList) throws ImportException {
        if ("menu-list".equals(menuList.getNodeName())) {
            // Logs a level-1 "Starting ..." entry in the Menus category before any child is
            // imported.
            getLogger().log(1, "Menus", "menu-list",
                new FormattableString("menu-list", Locale.US),
                new FormattableString("Starting ...", Locale.US));

            NodeList nodeList = menuList.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                String nodeName = nodeList.item(i).getNodeName();

                LOG.debug("Node name: " + nodeName);

                if ("menu".equals(nodeName)) {
                    importMenu(nodeList.item(i));
                } else if ("menu-item".equals(nodeName)) {
                    importMenuItem(nodeList.item(i));
                }
            }
        }
    }

    /**
     * Steps: read fields, look up the parent and settings, find or create the menu, register undo,
     * apply changes, import nested children, position the menu under its parent, save, and report
     * success.
     */
    private void importMenu(Node menuNode) throws ImportException {
        // 1) Get data from the XML node
        String type = DOMUtils.getChildValue(menuNode, "type");
        String uid = DOMUtils.getChildValue(menuNode, "uid");

        String stringID = DOMUtils.getChildValue(menuNode, "string-id");

        LOG.debug("Importing Menu: " + uid + " | " + stringID);

        String settingsUID = DOMUtils.getChildValue(menuNode, "settings-uid");
        String siteUID = DOMUtils.getChildValue(menuNode, "site-uid");
        String color = DOMUtils.getChildValue(menuNode, "color");
        String friendlyURI = DOMUtils.getChildValue(menuNode, "friendly-uri");
        String ownersiteUID = DOMUtils.getChildValue(menuNode, "owner-site-uid");
        String visible = DOMUtils.getChildValue(menuNode, "visible");
        String position = DOMUtils.getChildValue(menuNode, "position");
        String parentUID = DOMUtils.getChildValue(menuNode, "parent-uid");
        // If there is no "properties" element, an empty Properties object is passed on, so the
        // menu's properties are set from an empty set.
        Properties props = getProperties((Element) DOMUtils.getChild(menuNode, "properties"));

        boolean importFailure = false;
        Menu menu = null;
        Settings settings = null;
        boolean created = false;
        Menu parent = null;

        // Any UIDException in this block, whether from the parent, the menu lookup or the conflict
        // handling, is treated as "menu does not exist" and leads to the creation branch.
        try {
            // 2) Get the parent and settings
            parent = (Menu)UIDRegistry.getInstance().getObjectFromUID(parentUID);

            settings = SettingsManager.getInstance().getSettings(settingsUID);

            // 3) Find the appropriate menu to update
            try {
                // A ClassCastException means the UID belongs to an object of another type.
                menu = (Menu)MenuManager.getInstance().getObjectFromUID(uid);
            } catch (ClassCastException cce) {
                // there is an object with a conflicting uid but of a different type.
                // let's delete this one!
                MenuManager.getInstance().deleteObjectFromUID(uid);
                // The conflicting object is deleted first, so this thrown UIDException moves
                // control into the creation branch with a free UID.
                throw new UIDException();
            }
        } catch (SettingsException ex) {
            throw new ImportException(ex);
        } catch (UIDException ex) {
            // A unique ID problem does mean that we create a new menu.

            try {
                // Type chooses the creation path. "menuitem_type_menu" with a parent creates a
                // submenu on the parent; without a parent it creates a top-level menu in
                // MenuManager. "menuitem_type_shared_menu" creates a shared menu and then attaches
                // it to any parent. Any other type creates nothing.
                if (type.equals("menuitem_type_menu")) {
                    if (parent != null) {   // menu as a submenu
                        try {
                            // Six string arguments, in order: UID, string ID, and the title,
                            // description, link type and link reference taken from the imported
                            // settings.
                            Method createMenuMethod = Menu.class.getDeclaredMethod("createMenu",
                                  new Class[] { String.class, String.class, String.class, String.class, String.class, String.class });
                            // createMenu is not accessible from here, so it is made accessible via reflection
                            createMenuMethod.setAccessible(true);
                            menu = (Menu)createMenuMethod.invoke(parent, new String[] { uid, stringID,
                                                                                        settings.getSetting("menuitem_setting_title"),
                                                                                        settings.getSetting("menuitem_setting_description"),
                                                                                        settings.getSetting("menuitem_setting_link_type"),
                                                                                        settings.getSetting("menuitem_setting_link_reference")});
                        } catch (Exception e) {
                            LOG.warning(e);
                        }
                    } else {    // menu as a top-level menu
                        try {
                            // The top-level overload takes seven strings. The last one is passed
                            // as null.
                            Method createMenuMgrMethod = MenuManager.class.getDeclaredMethod("createMenu",
                                  new Class[] { String.class, String.class, String.class, String.class, String.class, String.class, String.class });
                            createMenuMgrMethod.setAccessible(true);
                            // A reflective failure is only logged as a warning, and menu keeps its
                            // previous value.
                            menu = (Menu)createMenuMgrMethod.invoke(MenuManager.getInstance(), new String[] { uid,
                                                                                                          stringID,
                                                                                                          settings.getSetting("menuitem_setting_title"),
                                                                                                          settings.getSetting("menuitem_setting_description"),
                                                                                                          settings.getSetting("menuitem_setting_link_type"),
                                                                                                          settings.getSetting("menuitem_setting_link_reference"),
                                                                                                          null});
                        } catch (Exception e) {
                            LOG.warning(e);
                        }
                    }
                } else if (type.equals("menuitem_type_shared_menu")) {
                    try {
                        Method createSharedMenuMethod = MenuManager.class.getDeclaredMethod("createSharedMenu",
                              new Class[] { String.class, String.class, String.class, String.class, String.class, String.class });
                        createSharedMenuMethod.setAccessible(true);
                        menu = (Menu)createSharedMenuMethod.invoke(MenuManager.getInstance(), new String[] { uid,
                                                                                                             stringID,
                                                                                                             settings.getSetting("menuitem_setting_title"),
                                                                                                             settings.getSetting("menuitem_setting_description"),
                                                                                                             settings.getSetting("menuitem_setting_link_type"),
                                                                                                             settings.getSetting("menuitem_setting_link_reference")});
                    } catch (Exception e) {
                        // As in the other creation paths, a failure here is logged and does not
                        // stop the import.
                        LOG.warning(e);
                    }

                    if (parent != null) {
                        // The cast goes through Object so the compiler accepts it. At runtime the
                        // created object must really be a SharedMenu.
                        parent.addSharedMenu((SharedMenu)(Object)menu);
                    }
                }

                // Marks the menu as new, so the update snapshot below is skipped and only the
                // parent-removal undo can be registered.
                created = true;
                try {
                    // Registering the UID makes the new menu findable through UIDRegistry, which
                    // children use to look up their parent. A failure here is only logged.
                    UIDRegistry.getInstance().registerUID(menu);
                } catch (UIDException ex1) {
                    LOG.error(ex1);
                }
            } catch (Exception ex1) {
                // Any other failure during creation aborts this menu's import as an
                // ImportException.
                throw new ImportException(ex1);
            }
        }

        //  Check if the menu or menuitem has been created (rather than
        //  updated).   If so, then we'll need to add it as a child menu
        //  or menuitem of the appropriate parent.

        if (created && menu != null) {
            // Only new menus with a parent get an undo here. A new top-level menu registers no
            // undo in this method.
            if (parent != null) {
                //  add an undo that removes the child from the parent's children list

                final String menuID = menu.getUID();
                final Menu parentMenu = parent;

                // This undo is added only when the manager reports one is needed. The update
                // snapshot below is added unconditionally.
                if (UndoOperationManager.isUndoNeeded()) {
                    UndoOperationManager.addUndo(new UndoOperation() {
                        public void undo() {
                            parentMenu.removeMenuItem(menuID);
                        }
                    });
                }
            }
        }


        //  Add undo operation for the menu being updated.  If the
        //  menu is not new, then we need to save the value of the
        //  menu's properties (hidden, etc) and it's child ordering,
        //  capturing a snapshot of the menu before we update it.

        if (!created) {
            try {
                // The snapshot is taken before step 4, so it holds the pre-import state.
                MenuUpdateUndoOperation undo = new MenuUpdateUndoOperation(menu, friendlyURI, siteUID, ownersiteUID);
                UndoOperationManager.addUndo(undo);
            } catch (CloneNotSupportedException ce) {
                throw new ImportException(ce);
            }
        }

        // 4) Update menu with any changes outlined above

        menu.setType(type);

        // String ID and settings are applied before the friendly URI, which is set per site
        // afterwards.
        NavUtils.setMenuStringID(menu, stringID);
        NavUtils.setMenuSettings(menu, settings);
        setFriendlyURI(menu, friendlyURI, siteUID, ownersiteUID);

        // An absent or empty value means visible. Otherwise Boolean.valueOf applies: "TRUE" gives
        // true, while "yes" or "1" give false.
        boolean visibleValue = StringUtils.isEmpty(visible) || Boolean.valueOf(visible).booleanValue();
        NavUtils.setMenuVisible(menu, visibleValue);
        NavUtils.setMenuProperties(menu, props);

        // A blank or whitespace-only color removes the site's color instead of storing it.
        if (StringUtils.isEmptyIgnoreWhitespace(color)) {
            menu.deleteColor(siteUID);
        } else {
            menu.setColor(siteUID, color);
        }

        // 5) Populate children.
        populateChildren(menuNode);

        if (importFailure) {
            throw new ImportException();
        }
        // 6) Save menu
        try {
            // first check that we have a possible parent for this menu to be inserted in
            if (parent != null && position != null) {
                // when the menu item is persisted, it is automatically put last at the same level of the hierarchy
                // so a position setting is needed for the menu order
                int pos = 0;
                // A non-numeric position is logged and falls back to 0. For example, "3" gives 3,
                // while "x" gives 0.
                try {
                    pos = Integer.parseInt(position);
                } catch (NumberFormatException e) {
                    LOG.warning(e);
                }

                // Shared menus are inserted at the position rather than moved.
                if("menuitem_type_shared_menu".equals(type)) {
                    parent.addSharedMenuAtPosition((SharedMenu)(Object)menu, pos);
                }
                // if a menu is already present in the order, the position will be updated
                else if (parent.getMenuItemByID(uid) != null) {
                    // A child already listed under the parent is moved to the position.
                    parent.setPosition(uid, pos);
                }
                // if the menu is new, then it will be added at the end and placed to its correct position
                else {
                    // A child not yet listed is appended and then moved to the position.
                    NavUtils.placeNewlyCreatedMenuItemAtPosition(parent, menu, pos);
                }
                // The parent is saved first so the new ordering is stored before the menu itself
                // is saved.
                parent.save();
            }

            menu.save();
        } catch (MenuException ex) {
            throw new ImportException(ex);
        }

        // Falls back to the string ID when no title is set, so the success log always has a label.
        String title = (menu.getTitle() == null ? menu.getStringID() : menu.getTitle());
        getLogger().logSuccess("Menus", uid,
                new FormattableString(title, Locale.US));

        try{
            // getImportedObjects on the base class is not callable from here, so reflection opens
            // it and the menu is added to that collection. A failure is only logged, and the
            // success already reported stands.
            Method getImportedObjectsMethod = XMLImporterBase.class.getDeclaredMethod("getImportedObjects", new Class[]{});
            getImportedObjectsMethod.setAccessible(true);
            Collection importedObjects = (Collection)getImportedObjectsMethod.invoke(this, new Object[]{});
            importedObjects.add(menu);
        } catch (Exception ex) {
            LOG.error(ex);
        }
    }

    /**
     * Like importMenu, but the lookup goes through UIDRegistry, string IDs are made unique, no
     * undo is registered, there are no children, and creation needs a parent.
     */
    private void importMenuItem(Node menuItemNode) throws ImportException {
        // 1) Get data from the XML node.
        String uid = DOMUtils.getChildValue(menuItemNode, "uid");
        String stringID = DOMUtils.getChildValue(menuItemNode, "string-id");

        LOG.debug("Importing Menu Item: " + uid + " | " + stringID);

        String settingsUID = DOMUtils.getChildValue(menuItemNode, "settings-uid");
        String siteUID = DOMUtils.getChildValue(menuItemNode, "site-uid");
        String color = DOMUtils.getChildValue(menuItemNode, "color");
        String friendlyURI = DOMUtils.getChildValue(menuItemNode, "friendly-uri");
        String ownersiteUID = DOMUtils.getChildValue(menuItemNode, "owner-site-uid");
        String visible = DOMUtils.getChildValue(menuItemNode, "visible");
        String position = DOMUtils.getChildValue(menuItemNode, "position");
        String parentUID = DOMUtils.getChildValue(menuItemNode, "parent-uid");
        String type = DOMUtils.getChildValue(menuItemNode, "type");
        Properties props = getProperties((Element) DOMUtils.getChild(menuItemNode, "properties"));

        Menu parent = null;
        MenuItem menuItem = null;
        Settings settings = null;

        try {
            // 2) Get the parent and settings
            parent = (Menu)UIDRegistry.getInstance().getObjectFromUID(parentUID);
            settings = SettingsManager.getInstance().getSettings(settingsUID);

            // An existing item here takes the update path below. A UIDException sends control to
            // the creation branch instead.
            menuItem = (MenuItem)UIDRegistry.getInstance().getObjectFromUID(uid);

            // Check to see if the stringID changed. If so, munge the new one
            String oldStringID = menuItem.getStringID();
            // The string ID is made unique only when it differs from the stored one. An unchanged
            // ID is kept as is, so it does not clash with itself.
            if (!oldStringID.equals(stringID)) {
                stringID = mungeStringID(stringID);
            }
        } catch (SettingsException ex) {
            throw new ImportException(ex);
        } catch (UIDException ex) {
            // A unique ID problem does mean that we create a new menuItem.

            try {
                if (parent != null) {
                    // A new item's string ID is always passed through mungeStringID, so it can
                    // differ from the XML value.
                    stringID = mungeStringID(stringID); // munge string ID just in case

                    if (position != null) {
                        // The item UID is stored under a setting key equal to the position text,
                        // with the type as its secondary setting.
                        settings.setSetting(position, uid);
                        settings.setSecondarySetting(position, type);
                    }


                    // add position order information.
                    int pos = 0;
                    try {
                        // A non-numeric position silently becomes 0 here. The later parse logs a
                        // warning instead.
                        pos = Integer.parseInt(position);
                    } catch (NumberFormatException nfe) {
                        // Fall back to position 0.
                    }
                    // Created directly at the parsed position. Title, description, link type and
                    // link reference come from the imported settings.
                    menuItem = NavUtils.createMenuItemAtPosition(parent,
                            uid,
                            stringID,
                            settings.getSetting("menuitem_setting_title"),
                            settings.getSetting("menuitem_setting_description"),
                            null,
                            true,
                            settings.getSetting("menuitem_setting_link_type"),
                            settings.getSetting("menuitem_setting_link_reference"),
                            pos);
                    // Each save of a menu item in this method is followed by releaseHarness on the
                    // same item.
                    menuItem.save();
                    NavUtils.releaseHarness(menuItem);
                }
                else {
                    // A menu item without a parent cannot be created
                    getLogger().log(3, "MenuItems", uid,
                                    new FormattableString("parent-uid", Locale.US),
                                    new FormattableString("child menu must have a parent", Locale.US));
                    // With no parent the item is neither created nor updated. The failure is
                    // logged at level 3 and no success is reported.
                    return;
                }
            } catch (MenuException ex1) {
                throw new ImportException(ex1);
            }
        }

        // 4) Update menu item with any changes outlined above

        NavUtils.setMenuStringID(menuItem, stringID);
        // Applied in the same order as for menus: string ID, settings, then friendly URI.
        NavUtils.setMenuSettings(menuItem, settings);

        setFriendlyURI(menuItem, friendlyURI, siteUID, ownersiteUID);

        // Same rule as for menus: empty means visible, otherwise only a case-insensitive "true" is
        // visible.
        boolean visibleValue = StringUtils.isEmpty(visible) || Boolean.valueOf(visible).booleanValue();
        NavUtils.setMenuVisible(menuItem, visibleValue);
        NavUtils.setMenuProperties(menuItem, props);

        // A blank color removes this site's color from the item.
        if (StringUtils.isEmptyIgnoreWhitespace(color)) {
            menuItem.deleteColor(siteUID);
        } else {
            menuItem.setColor(siteUID, color);
        }
        // 5) Save menu item. (No children!)

        try {
            // first check that we have a possible parent for this menu item to be inserted in
            if (parent != null && position != null) {
                // when the menu item is persisted, it is automatically put last at the same level of the hierarchy
                // so a position setting is needed for the menu item order
                int pos = 0;
                try {
                    // A non-numeric position is logged and positioned as 0.
                    pos = Integer.parseInt(position);
                } catch (NumberFormatException nfe) {
                    LOG.warning(nfe);
                }

                // if a menuitem is already present in the order, the position will be updated
                if (parent.getMenuItemByID(uid) != null) {
                    // An item already listed under the parent is only moved. A new one is appended
                    // and then placed.
                    parent.setPosition(uid, pos);
                }
                // if the menuitem is new, then it will be added at the end and placed to its correct position
                else {
                    NavUtils.placeNewlyCreatedMenuItemAtPosition(parent, menuItem, pos);
                }
            }

            // Unlike importMenu, the parent is not saved here. Only the item is saved, and its
            // harness is released afterwards.
            menuItem.save();
            NavUtils.releaseHarness(menuItem);
        } catch (MenuException ex) {
            throw new ImportException(ex);
        }

        // 6) Report back.   (There are no children to populate.)
        String title = (menuItem.getTitle() == null ? menuItem.getStringID() : menuItem.getTitle());
        getLogger().logSuccess("MenuItems", uid, new FormattableString(title, Locale.US));

        try {
            // Same reflective access as in importMenu. A failure is logged and does not undo the
            // import.
            Method getImportedObjectsMethod = XMLImporterBase.class.getDeclaredMethod("getImportedObjects", new Class[]{});
            getImportedObjectsMethod.setAccessible(true);
            Collection importedObjects = (Collection)getImportedObjectsMethod.invoke(this, new Object[]{});
            importedObjects.add(menuItem);
        } catch (Exception ex2) {
            LOG.error(ex2);
        }
    }

    /**
     * Searches every "child-list" directly under the node and imports its "menu" and "menu-item"
     * children in document order. Each child recurses through importMenu before the next sibling
     * is handled.
     */
    private void populateChildren(Node menuNode) throws ImportException {
        NodeList menuList = menuNode.getChildNodes();

        for (int i = 0; i < menuList.getLength(); i++) {
            if ("child-list".equals(menuList.item(i).getNodeName())) {
                NodeList childList = menuList.item(i).getChildNodes();

                for (int j = 0; j < childList.getLength(); j++) {
                    String nodeName = childList.item(j).getNodeName();

                    if ("menu-item".equals(nodeName) || "menu".equals(nodeName)) {
                        // Call import on each child
                        String type = DOMUtils.getChildValue(childList.item(j), "type");
                        // A "menu-item" with no type defaults to an ordinary item. A "menu" with
                        // no type goes to importMenu.
                        if (type == null && "menu-item".equals(nodeName)) {
                            type = "menuitem_type_menuitem";
                        }

                        // The type decides, not the element name: a "menu" element typed
                        // "menuitem_type_menuitem" is imported as an item, and a "menu-item" of
                        // any other type is imported as a menu.
                        if ("menuitem_type_menuitem".equals(type)) {
                            importMenuItem(childList.item(j));
                        } else {
                            importMenu(childList.item(j));
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks NavUtils for a unique form of the given string ID. If that throws a MenuException, the
     * given ID is returned unchanged, with a warning that the IDs may clash.
     */
    private String mungeStringID(String friendlyID) {
        String mungedID = friendlyID;
        try {
            mungedID = NavUtils.generateUniqueStringID(friendlyID);
        } catch (MenuException me) {
            LOG.warning("Couldn't generate unique menu item string ID. Import ID clash may occur.", me);
        }
        LOG.debug("XMLNavigationImporter.mungeStringID called with [" + friendlyID +
                  "], returning [" + mungedID + "]");
        return mungedID;
    }

    /**
     * Logs the same exception as a Menus failure for this node and, recursively, for every "menu"
     * or "menu-item" inside its child lists. Each entry uses the node's uid and string-id.
     */
    private void logFailure(Node menuNode, Throwable ex) {
        String uid = DOMUtils.getChildValue(menuNode, "uid");
        String title = DOMUtils.getChildValue(menuNode, "string-id");

        getLogger().logFailure(ex, "Menus", uid, new FormattableString(title, Locale.US),
                new FormattableString(ex.getMessage(), Locale.US));

        NodeList menuList = menuNode.getChildNodes();
        for (int i = 0; i < menuList.getLength(); i++) {
            if ("child-list".equals(menuList.item(i).getNodeName())) {
                NodeList childList = menuList.item(i).getChildNodes();
                for (int j = 0; j < childList.getLength(); j++) {
                    if ("menu-item".equals(childList.item(j).getNodeName()) ||
                            "menu".equals(childList.item(j).getNodeName())) {
                        logFailure(childList.item(j), ex);
                    }
                }
            }
        }
    }

    /**
     * getElementsByTagName matches every "property" descendant, not only direct children. If a key
     * repeats, the later value overwrites the earlier one. A null element yields an empty
     * Properties.
     */
    private Properties getProperties(Element element) {
        Properties props = new Properties();
        if (element != null) {
            NodeList nodeList = element.getElementsByTagName("property");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element propertyNode = (Element) nodeList.item(i);
                props.put(propertyNode.getAttribute("key"), propertyNode.getAttribute("value"));
            }
        }
        return props;
    }

    /**
     * Does nothing for a blank URI. Otherwise it builds a map from site UID to a type string, and
     * NavUtils uses that map to update the item's friendly URI.
     */
    private void setFriendlyURI(MenuItem menuItem, String friendlyURI, String siteUID, String ownersiteUID) throws ImportException {
        if (!StringUtils.isEmptyIgnoreWhitespace(friendlyURI)) {
            Menu parentMenu = NavUtils.getNavBlock(menuItem.getUID());
            Set siteSet = new HashSet();
            List menuitemlist = new ArrayList();
            menuitemlist.add(menuItem);
            // getSite may return null. The set can then hold null, which the loop maps back to
            // siteUID.
            siteSet.add(SiteManager.getInstance().getSite(siteUID));
            HashMap siteMap = new HashMap();

            // Items inside a shared menu get the URI on every site that can show that menu: the
            // import site, the owner site, the admin site, and the non-owner sites whose tree
            // holds the nav block.
            if ((parentMenu != null) && (parentMenu.getType()).equals("menuitem_type_shared_menu")) {
                Site adminSite = null;
                try {
                    adminSite = SiteManager.getInstance().getSystemAdminSite();
                } catch (SiteException se) {
                    LOG.error("Could not get Admin site." + "\n" + se);
                }

                Site ownerSite = SiteManager.getInstance().getSite(ownersiteUID);
                if (ownerSite != null)
                    siteSet.add(ownerSite);
                siteSet.add(adminSite);
                siteSet.addAll(NavUtils.getNonOwnerSitesHavingNavBlockInTree(parentMenu));

                Iterator sites = siteSet.iterator();
                String currentSiteUID = null;
                String currentType = null;
                while (sites.hasNext()) {
                    Site currentSite = (Site) sites.next();
                    currentSiteUID = (currentSite == null) ? siteUID : currentSite.getUID();
                    // The admin site gets "Menus" followed by the parent's UID, and every other
                    // site gets "Menus". For example, admin UID "A" and parent UID "P" give
                    // "MenusP".
                    currentType = (currentSiteUID.equals(adminSite.getUID())) ? "Menus" + parentMenu.getUID() : "Menus";
                    siteMap.put(currentSiteUID, currentType);
                }

                try {
                    // Put after the loop, so the import site always ends up mapped to "Menus",
                    // even when it is the admin site.
                    siteMap.put(siteUID, "Menus");
                    NavUtils.updateMenuItemFriendlyURI(menuitemlist, siteMap, friendlyURI, null);
                } catch (Exception e) {
                    // Any failure while updating the URI becomes an ImportException.
                    throw new ImportException();
                }
            } else {
                try {
                    siteMap.put(siteUID, "Menus");
                    // Outside shared menus only the import site is mapped, and the enclosing nav
                    // block (possibly null) is passed to NavUtils.
                    NavUtils.updateMenuItemFriendlyURI(menuitemlist, siteMap, friendlyURI, parentMenu);
                } catch (Exception e) {
                    throw new ImportException();
                }
            }
        }
    }
}
