/*
 * Exports portal navigation items for an XML site export and pulls in what they depend on.
 * exportObject accepts menu items, walks each Menu's children recursively and records only items
 * not seen as children, so the recorded set holds root items. Every visited item, child or root,
 * asks the master exporter to export its linked page or include style, repository settings, its
 * own settings, site grid-style and theme branding values, and the categories of everything
 * exported so far. getNode turns the recorded roots into a "menu-list" element through
 * NavigationDOMGenerator, and getComponentArchiveCarrier wraps each root in a "Navigation Items"
 * component archive. childMenus persists across calls on one instance, so an item once seen as a
 * child stays out of the recorded set.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.category.Category;
import com.epicentric.category.CategoryManager;
import com.epicentric.category.CategoryNotFoundException;
import com.epicentric.category.CategorySearch;
import com.epicentric.deployment.AbstractComponentArchive;
import com.epicentric.deployment.ComponentArchiveCarrier;
import com.epicentric.deployment.ComponentDeploymentManager;
import com.epicentric.deployment.DeploymentException;
import com.epicentric.deployment.GenericComponentArchiveCarrier;
import com.epicentric.deployment.XMLExporterBase;
import com.epicentric.deployment.XMLMasterExporter;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.navigation.Menu;
import com.epicentric.navigation.MenuItem;
import com.epicentric.navigation.MenuUtils;
import com.epicentric.page.Page;
import com.epicentric.settings.Settings;
import com.epicentric.settings.SettingsException;
import com.epicentric.site.Site;
import com.epicentric.template.BrandingManager;
import com.epicentric.template.BrandingValue;
import com.epicentric.template.Style;
import com.epicentric.template.Theme;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.UniquelyIdentifiable;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.log.LogWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLNavItemExporter extends XMLExporterBase {

    /**
     * Used only for UID lookup failures on page and include links; every other failure goes to the
     * export logger from getLogger at level 2.
     */
    private static final LogWrapper LOG = new LogWrapper(XMLNavItemExporter.class);

    /**
     * Every item reached as a child of a Menu through exportObject, kept for the life of this
     * exporter and never cleared; membership here is what keeps child items out of the recorded
     * set.
     */
    private HashSet childMenus = new HashSet();

    private HashSet menuItemsWithFileAssets = new HashSet();

    private static final String REQUESTPROCESSOR_SERVICE_ID = "RequestProcessorService";

    /**
     * Root category for the category sweep in visitMenuItem, used only when the site setting "Uses
     * System Display Page Categories" parses as true.
     */
    private static String SERVER_PAGE_CATEGORY_URL = "epicategory://com/epicentric/repository/systemAdminSite.main/system/PageCategories";

    /**
     * Constructor for XMLNavItemExporter
     *
     * @param masterExporter .
     */
    public XMLNavItemExporter(XMLMasterExporter masterExporter) {
        super(masterExporter);
    }


    /**
     * Only Menu is advertised, yet exportObject accepts any MenuItem, including the children it
     * passes to itself.
     */
    public Collection getExportableClasses() {
        return Collections.singleton(Menu.class);
    }

    public void exportObject(Object object) {
        // The contains check runs against a fresh copy from the overridden getExportedObjects;
        // because child items are never recorded, this guard does not stop a child from being
        // walked again on a later call.
        if ((!(object instanceof MenuItem)) || getExportedObjects().contains(object))
            return;
        if (object instanceof Menu) {
            // Children go into childMenus before the recursive call, so that call skips recording
            // them; a child that is itself a Menu has its own children walked the same way.
            // Example: exporting Menu A with items B and C visits B, then C, then records and
            // visits A, leaving only A recorded.
            for (Enumeration e = ((Menu) object).getMenuItems(); e.hasMoreElements(); ) {
                MenuItem mi = (MenuItem) e.nextElement();
                childMenus.add(mi);
                exportObject(mi);
            }
        }
        if (!(childMenus.contains(object))) {
            addExportedObject(object);
        }
        visitMenuItem((MenuItem) object);
    }


    public ComponentArchiveCarrier getComponentArchiveCarrier() {

        // One archive per recorded root, keyed by the item's UID and stamped with the master
        // exporter's major, minor and build numbers; null entries are skipped.
        ComponentArchiveCarrier carrier = new GenericComponentArchiveCarrier("navigation");
        for (Iterator i = getExportedObjects().iterator(); i.hasNext(); ) {
            MenuItem menuItem = (MenuItem) i.next();
            if (menuItem != null) {
                try {
                    ComponentDeploymentManager manager = ComponentDeploymentManager.getInstance();
                    AbstractComponentArchive archive = manager.createComponentArchive("Navigation Items", menuItem.getUID(), getMasterExporter().getMajorVersion(), getMasterExporter().getMinorVersion(), getMasterExporter().getBuild());
                    // The descriptor's dependency list is emptied before the archive is added, so
                    // each archive goes into the carrier with no dependencies listed.
                    archive.getDescriptor().clearDependencies();
                    carrier.add(archive);
                } catch (DeploymentException de) {
                    getLogger().log(2, "Portlet", menuItem.getUID(), new FormattableString(menuItem.getTitle(), Locale.US), new FormattableString("", Locale.US));
                }
            }
        }
        return carrier;
    }


    /**
     * Does the visiting of the menu item. Each menu item comprises both itself, and
     * can depend upon other objects like theme, styles and pages, if its a page link.
     * Finds them and exports them.
     *
     * @param menuItem .
     */
    private void visitMenuItem(MenuItem menuItem) {
        // The link type decides which linked object is exported: "linktype_page" resolves the link
        // reference as a Page, "linktype_include" as a Style; any other type exports neither, and
        // the two checks run independently.
        if (menuItem.getLinkType().equals("linktype_page")) {
            Page page = null;
            try {
                // A failed lookup is only logged through LOG, and no page is exported for this
                // item.
                page = (Page) UIDRegistry.getInstance().getObjectFromUID(menuItem.getLinkReference());
                getMasterExporter().exportObject(page);
            } catch (UIDException e) {
                LOG.error(e);
            }
        }
        if (menuItem.getLinkType().equals("linktype_include")) {
            Style style = null;
            try {
                style = (Style) UIDRegistry.getInstance().getObjectFromUID(menuItem.getLinkReference());
                getMasterExporter().exportObject(style);
            } catch (UIDException e) {
                LOG.error(e);
            }
            // Any exception from the repository settings visit is logged at level 2 under "JSP
            // Includes", and the item's other exports still run.
            try {
                RepositorySettingsExporter rse = new RepositorySettingsExporter();
                rse.visitRepositoryElement(getMasterExporter(), style);
            } catch (Exception ex) {
                getLogger().log(2,
                        "JSP Includes",
                        style.getUID(),
                        new FormattableString(style.getTitle(), Locale.US),
                        new FormattableString("Cannot retrieve the repository reference for the JSP Include", Locale.US)
                );
            }
        }

        // Shared menus also get their repository settings exported, whatever their link type.
        if (MenuUtils.isSharedMenu(menuItem)) {
            try {
                RepositorySettingsExporter rse = new RepositorySettingsExporter();
                rse.visitRepositoryElement(getMasterExporter(), menuItem);
            } catch (Exception ex) {
                getLogger().log(2,
                        "Navigation Blocks",
                        menuItem.getUID(),
                        new FormattableString(menuItem.getTitle(), Locale.US),
                        new FormattableString("Cannot retrieve the repository reference for the Navigation Block", Locale.US)
                );
            }
        }


        //if menu item has unique settings, export it
        visitSettings(menuItem);

        //if menu item has a style, export it
        visitStyles(menuItem);

        //if menu item has a theme, export it
        visitThemes(menuItem);
        // Runs after the settings, style and theme exports, so the category sweep below also
        // covers what those just added.
        try {
            Site site = (Site) UIDRegistry.getInstance().getObjectFromUID(getMasterExporter().getSiteUID());
            // Iterates everything the master exporter has recorded so far, not only this item's
            // dependencies, so each visited item sweeps the whole exported set again.
            Iterator itr = getMasterExporter().getExportedObjects().iterator();
            CategoryManager cmgr = CategoryManager.getInstance();
            CategorySearch search = new CategorySearch();
            Category useCategory = null;
            // Boolean.parseBoolean yields false for a missing setting or any text other than
            // "true" ignoring case, so the default root is the site's main repository category.
            if (!(Boolean.parseBoolean(site.getSettings().getSetting("Uses System Display Page Categories")))) {
                useCategory = cmgr.getCategoryFromURL("epicategory://com/epicentric/repository/" + site.getMainRepositoryUID());
            } else {
                useCategory = cmgr.getCategoryFromURL(SERVER_PAGE_CATEGORY_URL);
            }
            search.setStartingFrom(useCategory);
            while (itr.hasNext()) {
                Object object = itr.next();
                // Each UniquelyIdentifiable is searched alone by swapping a one-element array into
                // the shared search, while the starting category stays fixed; objects of other
                // types are skipped.
                if (object instanceof UniquelyIdentifiable) {
                    UniquelyIdentifiable ui = (UniquelyIdentifiable) object;
                    search.setUniquelyIdentifiables(new UniquelyIdentifiable[]{ui});
                    Collection collection = cmgr.getCategories(search);
                    for (Iterator categoryIterator = collection.iterator(); categoryIterator.hasNext(); ) {
                        Category category = (Category) categoryIterator.next();
                        getMasterExporter().exportObject(category);
                    }
                }
            }
        } catch (UIDException e) {
            getLogger().log(2, "Sites", menuItem.getTitle(),
                    new FormattableString("Unable to resolve linkReference", Locale.US),
                    new FormattableString("Unable to resolve uid " + menuItem.getLinkReference() + " for " + menuItem.getTitle(), Locale.US));
        } catch (CategoryNotFoundException e) {
            getLogger().log(2, "Page Category", menuItem.getTitle(),
                    new FormattableString("Unable to retrieve category", Locale.US),
                    new FormattableString("Unable to resolve page cateory" + menuItem.getLinkReference() + " for " + menuItem.getTitle(), Locale.US));
        } catch (SettingsException sexcp) {
            getLogger().log(2, "Page Category", menuItem.getTitle(),
                    new FormattableString("Unable to resolve linkReference", Locale.US),
                    new FormattableString("Unable to resolve uid " + menuItem.getLinkReference() + " for " + menuItem.getTitle(), Locale.US));
        }
    }

    /**
     * Checks if menu item has any settings, then export it
     *
     * @param menuItem .
     */
    private void visitSettings(MenuItem menuItem) {
        Settings uniqueSettings = menuItem.getSettings();
        // A null settings object means the item has nothing of its own to export.
        if (uniqueSettings != null) {
            getMasterExporter().exportObject(uniqueSettings);
        }
    }

    /**
     * Checks which style is to be applied to this menu item as grid,
     * and exports that.
     *
     * @param menuItem .
     */
    private void visitStyles(MenuItem menuItem) {
        // Without a site UID on the master exporter, no grid-style branding values are exported
        // for this item.
        if (getMasterExporter().getSiteUID() != null) {
            try {
                Site site = (Site) UIDRegistry.getInstance().getObjectFromUID(getMasterExporter().getSiteUID());
                BrandingManager bm = BrandingManager.getInstance();
                CategoryManager cmgr = CategoryManager.getInstance();
                CategorySearch search = new CategorySearch();

                // Asks with true first and falls back to false, so the true-flagged branding value
                // can carry the style found by the false lookup.
                Style style = bm.getSiteMenuItemGridStyle(site, menuItem, true);
                if (style == null) style = bm.getSiteMenuItemGridStyle(site, menuItem, false); //check for null
                // Either branch exports exactly one true-flagged BrandingValue; when both lookups
                // give null, it is exported with a null style and nothing else for the style
                // follows.
                if (style != null) {
                    BrandingValue branding = new BrandingValue("site-menuitem-grid-style", style, site, null, menuItem, null, true);
                    getMasterExporter().exportObject(branding);

                    //export all categories this style is a part of
                    try {
                        // Style categories are always searched from the site's main repository
                        // category, unlike the sweep in visitMenuItem, which can start from the
                        // system page categories.
                        Category siteCategory = cmgr.getCategoryFromURL("epicategory://com/epicentric/repository/" + site.getMainRepositoryUID());
                        search.setUniquelyIdentifiables(
                                new UniquelyIdentifiable[]{style});
                        search.setStartingFrom(siteCategory);
                        Collection collection = cmgr.getCategories(search);
                        for (Iterator itr = collection.iterator(); itr.hasNext(); ) {
                            Category category = (Category) itr.next();
                            getMasterExporter().exportObject(category);
                        }
                    } catch (CategoryNotFoundException e) {
                        // A missing category is logged at level 2 under "Themes" and the
                        // repository settings export below still runs.
                        getLogger().log(2, "Themes", style.getTitle(),
                                new FormattableString(style.getTitle(), Locale.US),
                                new FormattableString("Unable to get categories for theme with uid " + style.getUID(), Locale.US));
                    }

                    // Repository settings are exported only for the style from the first lookup;
                    // the false-flagged block below does not repeat this.
                    try {
                        RepositorySettingsExporter rse = new RepositorySettingsExporter();
                        rse.visitRepositoryElement(getMasterExporter(), style);
                    } catch (Exception ex) {
                        getLogger().log(2,
                                "Grids",
                                style.getUID(),
                                new FormattableString(style.getTitle(), Locale.US),
                                new FormattableString("Cannot retrieve the repository reference for the grid", Locale.US)
                        );

                    }
                } else {
                    BrandingValue branding = new BrandingValue("site-menuitem-grid-style", style, site, null, menuItem, null, true);
                    getMasterExporter().exportObject(branding);
                }

                // A second lookup with false alone, exported with a false flag. Example: the true
                // lookup gives null and the false lookup gives style S, so two values are
                // exported, (S, true) and (S, false), and S's categories are searched twice.
                style = bm.getSiteMenuItemGridStyle(site, menuItem, false);
                if (style != null) {
                    BrandingValue branding = new BrandingValue("site-menuitem-grid-style", style, site, null, menuItem, null, false);
                    getMasterExporter().exportObject(branding);

                    //export all categories this style is a part of
                    try {
                        Category siteCategory = cmgr.getCategoryFromURL("epicategory://com/epicentric/repository/" + site.getMainRepositoryUID());
                        search.setUniquelyIdentifiables(
                                new UniquelyIdentifiable[]{style});
                        search.setStartingFrom(siteCategory);
                        Collection collection = cmgr.getCategories(search);
                        for (Iterator itr = collection.iterator(); itr.hasNext(); ) {
                            Category category = (Category) itr.next();
                            getMasterExporter().exportObject(category);
                        }
                    } catch (CategoryNotFoundException e) {
                        getLogger().log(2, "Themes", style.getTitle(),
                                new FormattableString(style.getTitle(), Locale.US),
                                new FormattableString("Unable to get categories for theme with uid " + style.getUID(), Locale.US));
                    }
                } else {
                    BrandingValue branding = new BrandingValue("site-menuitem-grid-style", style, site, null, menuItem, null, false);
                    getMasterExporter().exportObject(branding);
                }
            } catch (com.epicentric.uid.UIDException ex) {
                // The site lookup is the first statement in the try, so a failure here means
                // neither branding value is exported; the failure is logged under "MenuItems".
                getLogger().log(2, "MenuItems", menuItem.getTitle(),
                        new FormattableString(menuItem.getTitle(), Locale.US),
                        new FormattableString("Unable to resolve site with uid " + getMasterExporter().getSiteUID(), Locale.US));

            }
        }
    }

    /**
     * Checks which theme is to be applied to this menu item,
     * and exports that.
     *
     * @param menuItem .
     */
    private void visitThemes(MenuItem menuItem) {
        // Follows the same two-pass pattern as visitStyles, using theme lookups and the
        // "site-menuitem-theme" key.
        if (getMasterExporter().getSiteUID() != null) {
            try {
                Site site = (Site) UIDRegistry.getInstance().getObjectFromUID(getMasterExporter().getSiteUID());
                BrandingManager bm = BrandingManager.getInstance();
                CategoryManager cmgr = CategoryManager.getInstance();
                CategorySearch search = new CategorySearch();

                Theme theme = bm.getSiteMenuItemTheme(site, menuItem, true);
                // The same fallback as for grid styles: the true-flagged theme value may hold the
                // theme found with false.
                if (theme == null) theme = bm.getSiteMenuItemTheme(site, menuItem, false); //check for null
                if (theme != null) {
                    BrandingValue branding = new BrandingValue("site-menuitem-theme", theme, site, null, menuItem, null, true);
                    getMasterExporter().exportObject(branding);

                    //export all categories this theme is a part of
                    try {
                        Category siteCategory = cmgr.getCategoryFromURL("epicategory://com/epicentric/repository/" + site.getMainRepositoryUID());
                        search.setUniquelyIdentifiables(
                                new UniquelyIdentifiable[]{theme});
                        search.setStartingFrom(siteCategory);
                        Collection collection = cmgr.getCategories(search);
                        for (Iterator itr = collection.iterator(); itr.hasNext(); ) {
                            Category category = (Category) itr.next();
                            getMasterExporter().exportObject(category);
                        }
                    } catch (CategoryNotFoundException e) {
                        getLogger().log(2, "Themes", theme.getTitle(),
                                new FormattableString(theme.getTitle(), Locale.US),
                                new FormattableString("Unable to get categories for theme with uid " + theme.getUID(), Locale.US));
                    }

                    // Repository settings are exported only for the theme from the first lookup.
                    try {
                        RepositorySettingsExporter rse = new RepositorySettingsExporter();
                        rse.visitRepositoryElement(getMasterExporter(), theme);
                    } catch (Exception ex) {
                        getLogger().log(2,
                                "Themes",
                                theme.getUID(),
                                new FormattableString(theme.getTitle(), Locale.US),
                                new FormattableString("Cannot retrieve the repository reference for the theme", Locale.US)
                        );
                    }
                } else {
                    BrandingValue branding = new BrandingValue("site-menuitem-theme", theme, site, null, menuItem, null, true);
                    getMasterExporter().exportObject(branding);
                }

                // The false-flagged pass always exports exactly one value, holding a null theme
                // when the lookup finds none.
                theme = bm.getSiteMenuItemTheme(site, menuItem, false);
                if (theme != null) {
                    BrandingValue branding = new BrandingValue("site-menuitem-theme", theme, site, null, menuItem, null, false);
                    getMasterExporter().exportObject(branding);

                    //export all categories this theme is a part of
                    try {
                        Category siteCategory = cmgr.getCategoryFromURL("epicategory://com/epicentric/repository/" + site.getMainRepositoryUID());
                        search.setUniquelyIdentifiables(
                                new UniquelyIdentifiable[]{theme});
                        search.setStartingFrom(siteCategory);


                        Collection collection = cmgr.getCategories(search);
                        for (Iterator itr = collection.iterator(); itr.hasNext(); ) {
                            Category category = (Category) itr.next();
                            getMasterExporter().exportObject(category);
                        }
                    } catch (CategoryNotFoundException e) {
                        getLogger().log(2, "Themes", theme.getTitle(),
                                new FormattableString(theme.getTitle(), Locale.US),
                                new FormattableString("Unable to get categories for theme with uid " + theme.getUID(), Locale.US));
                    }
                } else {
                    BrandingValue branding = new BrandingValue("site-menuitem-theme", theme, site, null, menuItem, null, false);
                    getMasterExporter().exportObject(branding);
                }
            } catch (com.epicentric.uid.UIDException ex) {
                getLogger().log(2, "MenuItems", menuItem.getTitle(),
                        new FormattableString(menuItem.getTitle(), Locale.US),
                        new FormattableString("Unable to resolve site with uid " + getMasterExporter().getSiteUID(), Locale.US));
            }
        }
    }

    public Node getNode() {
        // Elements are created from the master exporter's document so the result can be placed in
        // that document.
        Element result = getMasterExporter().getDocument().createElement("menu-list");
        NavigationDOMGenerator generator = new NavigationDOMGenerator(getMasterExporter().getDocument(), getMasterExporter().getSiteUID(), getLogger());
        getLogger().log(1,
                "MenuItems",
                "menu-item",
                new FormattableString("menu-item", Locale.US),
                new FormattableString("Starting ...", Locale.US)
        );
        // Iterates the base class's collection directly rather than the overriding copy; each
        // recorded root is passed to the generator once, in the base collection's order, and child
        // items are not in this set.
        for (Iterator i = super.getExportedObjects().iterator(); i.hasNext(); ) {
            generator.visitMenuItem((MenuItem) i.next());
        }
        // The generator's fragment is appended only after every root has been visited.
        result.appendChild(generator.getDocumentFragment());
        return result;

    }
    //This needs to be done to ensure order of menus is preserved
    @Override
    public Collection getExportedObjects() {
        // Copies into a new LinkedHashSet, which keeps the base collection's iteration order; the
        // copy is fresh on each call, so changing it leaves the base set untouched, and each call
        // costs one pass over all recorded items.
        Collection result = new LinkedHashSet();
        result.addAll(super.getExportedObjects());
        return result;
    }
}
