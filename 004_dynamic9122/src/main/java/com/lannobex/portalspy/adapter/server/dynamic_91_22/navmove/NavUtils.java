/*
 * Static helpers that create, place, read and update portal menu items by calling non-public
 * constructors and methods through reflection. Creating an item runs createMenuItemAtPosition,
 * which checks the string ID, then createMenuItem, which builds the item and applies its friendly
 * URI and visibility, then placeNewlyCreatedMenuItemAtPosition, which links the item into its
 * parent. Most helpers catch reflection failures, log them and return a default value, so callers
 * are not told when a call failed. Friendly-URI changes reach the alias manager through
 * setAliasForSites.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.common.website.RepositoryUtils;
import com.epicentric.navigation.Menu;
import com.epicentric.navigation.MenuException;
import com.epicentric.navigation.MenuItem;
import com.epicentric.navigation.MenuManager;
import com.epicentric.navigation.display.MenuItemTreeManager;
import com.epicentric.navigation.display.MenuItemTreeRoot;
import com.epicentric.settings.Settings;
import com.epicentric.site.Site;
import com.vignette.portal.log.LogWrapper;
import com.vignette.portal.util.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Navigation helpers that reach non-public portal menu APIs through reflection.
 */
public class NavUtils {
	
	/**
	 * Shared logger that records the reflection failures the helpers catch instead of rethrowing.
	 */
	private static final LogWrapper LOG = new LogWrapper(NavUtils.class);
	
    /**
     * Wraps the item in a new harness through its non-public constructor and invokes release on
     * that harness; any failure is only logged as a warning.
     */
    static void releaseHarness(MenuItem mi) {
    	try {
	    	Class harnessClass = Class.forName("com.epicentric.navigation.MenuItemHarness");
	    	Constructor harnessConst = harnessClass.getDeclaredConstructor(MenuItem.class);
	    	harnessConst.setAccessible(true);
	    	Object harness = harnessConst.newInstance(mi);
	    	Method releaseMeth = harnessClass.getDeclaredMethod("release");
	    	releaseMeth.setAccessible(true);
	    	releaseMeth.invoke(harness);
    	} catch (Exception e) {
    		LOG.warning(e);
    	}
    }
	
	/**
	 * Uniqueness is checked before anything is built, so a duplicate ID leaves the menu tree
	 * unchanged; a failed reflective check becomes a MenuException that carries only the original
	 * message.
	 */
	static MenuItem createMenuItemAtPosition(Menu parent, String uid, String stringID, String title, String description, String itemFriendlyURI, boolean visible, String linkType, String linkReference, int position) throws MenuException
	{
		Boolean unique = Boolean.TRUE; 
		
        try {
        	Method stringUniqueMethod = MenuManager.class.getDeclaredMethod("isStringIDUnique", String.class);
        	stringUniqueMethod.setAccessible(true);
        	unique = (Boolean)stringUniqueMethod.invoke(MenuManager.getInstance(), stringID);
        } catch (Exception e) {
        	throw new MenuException(e.getMessage());
        }
        
        if (!unique)
        {
            throw new MenuException("StringID [" + stringID + "] is not unique");
        }
        else
        {
            // The type is fixed to a plain menu item, and the parent link comes from the parent's
            // UID.
            MenuItem menuItem = createMenuItem(uid, stringID, title, description, itemFriendlyURI, visible, "menuitem_type_menuitem", linkType, linkReference, parent.getUID());
            placeNewlyCreatedMenuItemAtPosition(parent, menuItem, position);
            return menuItem;
        }
    }

    /**
     * The hidden constructor takes uid, stringID, title, desc, type, linkType, linkRef and
     * parentUID in that order; the friendly URI and visibility are not constructor arguments and
     * are applied afterwards through setters.
     */
    static MenuItem createMenuItem(String ui, String stringID, String title, String desc, String friendlyURI, boolean visible, String type, String linkType, String linkRef, String parentUID) {
    	MenuItem mi = null;
    	try {
			// Eight String parameters; the argument array below must keep the same order or fields
			// end up swapped.
			Constructor miConst = MenuItem.class.getDeclaredConstructor(new Class[]{String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class});
			miConst.setAccessible(true);
	    	mi = (MenuItem)miConst.newInstance(new Object[]{ui, stringID, title, desc, type, linkType, linkRef, parentUID});
    	} catch (Exception e) {
    		LOG.error(e);
    	}
    	
        // A failed construction is logged as an error and then reported to the caller as a
        // NullPointerException.
        if (mi == null)
            throw new NullPointerException("MenuItem is null");
        
        // These setters only log on failure, so the item is returned even if its URI or visibility
        // was not applied.
        setFriendlyURI(mi, friendlyURI);
        setMenuVisible(mi, visible);

        return mi;
    }

    /**
     * Steps run in a set order: associate the item with the parent at the position, create and
     * cache a harness for it, then announce the addition.
     */
    static void placeNewlyCreatedMenuItemAtPosition(Menu parent, MenuItem menuItem, int position) throws MenuException {
        if (menuItem != null && parent != null) {
        	try {
        		Method makeAssocMethod = Menu.class.getDeclaredMethod("makeMenuItemAssociation", new Class[]{MenuItem.class, int.class});
	        	makeAssocMethod.setAccessible(true);
				makeAssocMethod.invoke(parent, new Object[]{menuItem, new Integer(position)});
	
				Method createMenuHarnessMethod = MenuManager.class.getDeclaredMethod("createMenuItemHarness", MenuItem.class);
	        	createMenuHarnessMethod.setAccessible(true);

	        	// The harness class is loaded by name because it is the parameter type that the
	        	// cacheMenuItem lookup needs.
	        	Class harnessClass = Class.forName("com.epicentric.navigation.MenuItemHarness");
	        	Method createHarnessMethod = MenuManager.class.getDeclaredMethod("createMenuItemHarness", MenuItem.class);
	        	createHarnessMethod.setAccessible(true);
	        	// The harness comes from the MenuManager singleton, and the parent caches it next.
	        	Object harness = createHarnessMethod.invoke(MenuManager.getInstance(), menuItem);
                
                Method cacheMIMethod = Menu.class.getDeclaredMethod("cacheMenuItem", harnessClass);
                cacheMIMethod.setAccessible(true);
                
                cacheMIMethod.invoke(parent, harness);
    	
                Method announceMethod = Menu.class.getDeclaredMethod("announceMenuAdded", MenuItem.class);
                announceMethod.setAccessible(true);
                
				// The announcement comes last, once the item is associated and cached in the
				// parent.
				announceMethod.invoke(parent, menuItem);
	        } catch (Exception e) {
	        	throw new MenuException(e.getMessage());
	        }
        } else {
            throw new MenuException("Failed to created MenuItem with StringID [" + menuItem.getStringID() + "]");
        }
    }
	
	static void setMenuProperties(MenuItem menuItem, Properties props) {
    	try {
			Method setPropsMethod = MenuItem.class.getDeclaredMethod("setProperties", Properties.class);
			setPropsMethod.setAccessible(true);
			setPropsMethod.invoke(menuItem, props);
    	} catch (Exception e) {
    		LOG.warning(e);
    	}
	}
	
	/**
	 * Starts from an empty Properties object, so a failed lookup still returns an object instead
	 * of null.
	 */
	static Properties getMenuProperties(MenuItem menuItem) {
		Properties retval = new Properties();
    	try {
			Method getPropsMethod = MenuItem.class.getDeclaredMethod("getProperties");
			getPropsMethod.setAccessible(true);
			retval = (Properties)getPropsMethod.invoke(menuItem);
    	} catch (Exception e) {
    		LOG.warning(e);
    	}
    	
    	return retval;
	}
	
	/**
	 * The flag is boxed for the reflective call; failures are logged only.
	 */
	static void setMenuVisible(MenuItem menuItem, boolean visible) {
    	try {
			Method setVisibleMethod = MenuItem.class.getDeclaredMethod("setVisible", boolean.class);
			setVisibleMethod.setAccessible(true);
			setVisibleMethod.invoke(menuItem, new Boolean(visible));
    	} catch (Exception e) {
    		LOG.warning(e);
    	}
	}

	/**
	 * Defaults to true, so an item whose visibility cannot be read is treated as visible.
	 */
	static boolean isMenuVisible(MenuItem menuItem) {
		Boolean retval = Boolean.TRUE;
    	try {
			Method isVisibleMethod = MenuItem.class.getDeclaredMethod("isVisible");
			isVisibleMethod.setAccessible(true);
			retval = (Boolean)isVisibleMethod.invoke(menuItem);
    	} catch (Exception e) {
    		LOG.warning(e);
    	}
    	
    	return retval;
	}
	
	
	static void setMenuStringID(MenuItem menuItem, String id) {
    	try {
			Method setStringIDMethod = MenuItem.class.getDeclaredMethod("setStringID", String.class);
			setStringIDMethod.setAccessible(true);
			setStringIDMethod.invoke(menuItem, id);
    	} catch (Exception e) {
    		LOG.warning(e);
    	}
	}
	
	static void setMenuSettings(MenuItem menuItem, Settings s) {
    	try {
			Method setSettingsMethod = MenuItem.class.getDeclaredMethod("setSettings", Settings.class);
			setSettingsMethod.setAccessible(true);
			setSettingsMethod.invoke(menuItem, s);
    	} catch (Exception e) {
    		LOG.warning(e);
    	}
	}
	
	// Walks up the parent chain until a navigation block is found.
	static Menu getNavBlock(String menuItemID) 
	{
		MenuItem parent;
	    // Checks the item itself first, then each parent in turn; for C under B under A, where
	    // only A has the nav-block link type, it visits C, then B, and returns A. Reaching an
	    // empty parent ID ends the walk with null.
	    while(!StringUtils.isEmpty(menuItemID)) 
	    {
	    	parent = getMenuItemByID(menuItemID);
	        if ("linktype_nav_block".equals(parent.getLinkType())) 
	        	return (Menu)parent;
	        menuItemID = parent.getParentID();
	    }
	    return null;
	}
	
	/**
	 * Looks up the item's harness in the manager and takes the item from it; a null id, a missing
	 * harness or a reflection error all give null, and errors are logged.
	 */
	static MenuItem getMenuItemByID(String id) {
	    MenuItem menuItem = null;
	    if(id != null) 
	    {
	    	try {
	    		MenuManager mm = MenuManager.getInstance();
	        	Method getHarnessMethod = MenuManager.class.getDeclaredMethod("getMenuItemHarness", String.class);
	        	getHarnessMethod.setAccessible(true);
	    		Object harness = getHarnessMethod.invoke(mm, id);
	    		
	    		if (harness != null) {
	    			Class harnessClass = Class.forName("com.epicentric.navigation.MenuItemHarness");
	    	    	Method getMIMethod = harnessClass.getDeclaredMethod("getMenuItem");
	    	    	getMIMethod.setAccessible(true);
	    			menuItem = (MenuItem)getMIMethod.invoke(harness);
	    		}
    		
	    	} catch (Exception e) {
	    		LOG.error(e);
	    	}
	    }
	    return menuItem;
	}
	
	static void copySettings(MenuItem source, MenuItem dest)
	{
		copySettings(source.getSettings(), dest);
	}
	
	/**
	 * Copies every source key whose value is non-null; keys with null values and destination keys
	 * missing from the source are left as they were.
	 */
	static void copySettings(Settings source, MenuItem dest)
	{
		String key;
		String value;
		for (Iterator iterator = source.keySet().iterator(); iterator != null && iterator.hasNext();)
		{
			key = (String)iterator.next();
			value = source.getSetting(key);
			if (value != null)
				dest.setSetting(key, value);
		}

	}

	/**
	 * A null or empty site map returns false before any change. With a menu, each listed item that
	 * has a non-blank friendly URI is sent as an update and newFriendlyURI is ignored; without
	 * one, only the first list element gets the new URI.
	 */
	static boolean updateMenuItemFriendlyURI(List menuItemList, Map siteMap, String newFriendlyURI, Menu menu)
	{
		if (siteMap == null || siteMap.isEmpty())
			return false;
		
	    HashMap menuItemMap = new HashMap();
	    if (menu != null)
	    {
	    	for (Iterator menuItems = menuItemList.iterator(); menuItems.hasNext();)
	        {
	            MenuItem currentMenuItem = (MenuItem)menuItems.next();
	            if (!StringUtils.isEmptyIgnoreWhitespace(getFriendlyURI(currentMenuItem)))
	                menuItemMap.put(currentMenuItem.getUID(), getFriendlyURI(currentMenuItem));
	        }

	        return setAliasForSites(menuItemMap, siteMap, true);
	    } else
	    {
	        // The list must hold at least one item here; only index 0 is read.
	        MenuItem menuItem = (MenuItem)menuItemList.get(0);
	        menuItemMap.put(menuItem.getUID(), newFriendlyURI);
	        setFriendlyURI(menuItem, newFriendlyURI);
	        // A blank new URI is passed with isUpdate false; for example "  " sends {uid: "  "}
	        // with false, and any other value sends true.
	        if (StringUtils.isEmptyIgnoreWhitespace(newFriendlyURI))
	            return setAliasForSites(menuItemMap, siteMap, false);
	        return setAliasForSites(menuItemMap, siteMap, true);
	    }
	}
	
	/**
	 * Unlike most helpers this does not call setAccessible; any exception from the lookup or call
	 * is logged and null is returned.
	 */
	static String getFriendlyURI(MenuItem mi) {
		String retval = null;
    	try {
			Method getURIMethod = MenuItem.class.getDeclaredMethod("getFriendlyURI");
			retval = (String)getURIMethod.invoke(mi);
    	} catch (Exception e) {
    		LOG.warning(e);
    	}

    	return retval;
	}
	
	/**
	 * Also skips setAccessible, and any failure is logged as a warning.
	 */
	static void setFriendlyURI(MenuItem mi, String uri) {
		try {
			Method setURIMethod = MenuItem.class.getDeclaredMethod("setFriendlyURI", new Class[]{String.class});
			setURIMethod.invoke(mi, new Object[]{uri});
		} catch (Exception e) {
			LOG.warning(e);
		}
	}
	
	/**
	 * The alias manager is a singleton fetched through a static getInstance call, so invoke gets a
	 * null receiver; any failure returns false.
	 */
	static boolean setAliasForSites(Map menuItemMap, Map siteMap, boolean isUpdate)
	{
		Boolean retval = Boolean.FALSE;
		try {
			Class aliasMgrClass = Class.forName("com.epicentric.uid.internal.alias.AliasManager");
			Method amInstanceMethod = aliasMgrClass.getDeclaredMethod("getInstance");
			Object aliasMgr = amInstanceMethod.invoke(null);

			Method setAliasMethod = aliasMgrClass.getDeclaredMethod("setAliasForSites", new Class[]{Map.class, Map.class, boolean.class});
			setAliasMethod.setAccessible(true);

			retval = (Boolean)setAliasMethod.invoke(aliasMgr, new Object[]{menuItemMap, siteMap, new Boolean(isUpdate)});
			
		} catch (Exception e) {
			LOG.warning(e);
		}
		
		return retval;
	}

	/**
	 * A failure is logged and rethrown as a MenuException only when the caught exception is itself
	 * a MenuException; otherwise the default true is returned.
	 */
	static boolean isMenuStringUnique(String stringID)
		throws MenuException
	{
		Boolean retval = Boolean.TRUE;
		MenuManager menuManager = MenuManager.getInstance();
		try {
			Method uniqueMeth = MenuManager.class.getDeclaredMethod("isStringIDUnique", String.class);
			uniqueMeth.setAccessible(true);
			retval = (Boolean)uniqueMeth.invoke(menuManager, stringID);
		} catch (Exception e) {
			LOG.warning(e);
			if (e instanceof MenuException) {
				throw new MenuException(e.getMessage());
			}
		}
        return retval;
    }

    // Appends a numeric suffix until the string ID is unique.
    static String generateUniqueStringID(String stringID) throws MenuException {
        if(isMenuStringUnique(stringID))
            return stringID;
        // Suffixes 0 to 9999 are appended with no separator, so "home" is tried as "home0",
        // "home1" and so on; once all 10000 are taken a MenuException is thrown.
        for(int i = 0; i < 10000; i++) {
            String newString = stringID + String.valueOf(i);
            if(isMenuStringUnique(newString))
                return newString;
        }

        throw new MenuException("cannot generated unique stringID");
    }

    /**
     * Returns the sites that contain the parent and list its UID among the shared menus of their
     * menu item tree; an empty site list gives an empty result.
     */
    static List getNonOwnerSitesHavingNavBlockInTree(Menu parent) {
        ArrayList nonOwnerSitesHavingNavBlockInTree = new ArrayList();
        List sitelist = RepositoryUtils.getSitesContainingItem(parent);
        if(sitelist.size() > 0) {
            for(Iterator iter = sitelist.iterator(); iter.hasNext();) {
                Site site = (Site)iter.next();
                MenuItemTreeManager treeMgr = MenuItemTreeManager.getInstance();

                // Starts empty so that a failed tree lookup leaves the site out instead of
                // stopping the loop.
                List uidList = new ArrayList();
                try {
                	Method getMenTreeMeth = MenuItemTreeManager.class.getDeclaredMethod("getMenuItemTree", Site.class);
                	getMenTreeMeth.setAccessible(true);
                	MenuItemTreeRoot root = (MenuItemTreeRoot)getMenTreeMeth.invoke(treeMgr, site);
                	Method getMenuUIDListMeth = MenuItemTreeRoot.class.getDeclaredMethod("getSharedMenuUIDList", new Class[0]);
                	getMenuUIDListMeth.setAccessible(true);
                	uidList = (List)getMenuUIDListMeth.invoke(root);
                	
                } catch (Exception e) {
                	LOG.warning(e);
                }
                
                // A site is added only when the parent's UID is among that site's shared menu
                // UIDs.
                if(uidList.contains(parent.getUID()))
                    nonOwnerSitesHavingNavBlockInTree.add(site);
            }

            return nonOwnerSitesHavingNavBlockInTree;
        } else {
            return nonOwnerSitesHavingNavBlockInTree;
        }
    }
	
}
