package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.common.Props;
import com.epicentric.common.listgenerator.PagedIterator;
import com.epicentric.deployment.ImportException;
import com.epicentric.deployment.XMLImporterBase;
import com.epicentric.deployment.XMLMasterImporter;
import com.epicentric.dom.DOMUtils;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.page.Page;
import com.epicentric.page.PageManager;
import com.epicentric.portalbeans.PortalBean;
import com.epicentric.site.Site;
import com.epicentric.site.SiteException;
import com.epicentric.site.SiteManager;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.UIDRegistry;
import com.epicentric.uid.UniquelyIdentifiable;
import com.vignette.portal.log.LogWrapper;
import com.vignette.portal.portlet.management.external.Portlet;
import com.vignette.portal.portlet.management.external.PortletCategory;
import com.vignette.portal.portlet.management.external.PortletCategoryManager;
import com.vignette.portal.portlet.management.external.PortletException;
import com.vignette.portal.portlet.management.external.PortletPersistenceException;
import com.vignette.portal.portlet.management.external.PortletResourceNotFoundException;
import com.vignette.portal.portlet.management.external.backwardscompatibility.PortalBeanRegistry;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Importer for "display-category-list" nodes. It finds each category by UID, falling back to site
 * and title, and creates it when absent. It then sets the title and description, reloads the
 * portlets and saves. Categories of the system admin site can be skipped through configuration.
 */
@SuppressWarnings("deprecation")
public final class XMLPortletCategoryImporter extends XMLImporterBase {
        private static final LogWrapper LOG = new LogWrapper(XMLPortletCategoryImporter.class);
        /**
         * Controls whether to import portlet category entries for categories that are a part of the System Admin site.
         */
        private boolean importServerCategories = true;

        /**
         * The Default and only Constructor
         */
        public XMLPortletCategoryImporter(XMLMasterImporter masterImporter) {
                super(masterImporter);
                // The property only overrides the default of true when it is non-empty. Any value
                // other than "true" (case-insensitive) turns server category import off, since
                // Boolean.valueOf returns false for it.
                String importPortletCategoriesStr = Props.getProperty("import.import_server_module_display_categories");
                if (importPortletCategoriesStr != null && importPortletCategoriesStr.length() != 0) {
                        importServerCategories = Boolean.valueOf(importPortletCategoriesStr).booleanValue();
                        LOG.debug("[com.vignette.portal.portlet.management.external.deployment] XMLPortletCategoryImporter: " +
                                        "Enabling import of server portlet categories:" + importServerCategories);
                }
        }

        /**
         * @return A singleton collection holding the <code> display-category-list </code> node name
         */
        public Collection getResponsibilities() {
                return Collections.singleton("display-category-list");
        }

        public Collection getDependencies() {
                return Collections.EMPTY_LIST;
        }

        /**
         * Imports a <code> PortletCategory </code> into the system from an <code> <display-category-list> </code>
         * <code> Node </code>
         *
         * <p>Cannot handle <code> <repository-settings> </code> <code> Nodes </code>
         *
         * @param portletCategoryList <code> Node </code> which contains the XML DOM for a valid <code> DisplayCategoriesList
         *            </code>
         */
        public void importObject(Node portletCategoryList) {
                // Nodes with another name are ignored. Each "display-category" child is imported
                // on its own, and children with other names, such as whitespace text, are skipped.
                // A failure is logged with that node's uid and title, and the loop continues, so
                // one bad entry does not stop the rest.
                if ("display-category-list".equals(portletCategoryList.getNodeName())) {
                        NodeList portletCategories = portletCategoryList.getChildNodes();

                        for (int i = 0; i < portletCategories.getLength(); ++i) {
                                if ("display-category".equals(portletCategories.item(i).getNodeName())) {
                                        try {
                                                importPortletCategory(portletCategories.item(i));
                                        }
                                        catch (ImportException ex) {
                                                logFailure(portletCategories.item(i), ex);
                                        }
                                }
                        }
                }
        }

        /**
         * Extracts the values from a single <code> <display-category> </code> <code> Node </code>, finds or creates the
         * matching <code> PortletCategory </code> and populates it.
         *
         * <p>Errors from the <code> PortletCategory </code> interface are propagated as <code> ImportException </code>.
         *
         * @param portletCategoryNode represents a node in the XML representing a Portlet Category
         */
        private void importPortletCategory(Node portletCategoryNode) throws ImportException {
                if (portletCategoryNode != null) {
                        String UID = DOMUtils.getChildValue(portletCategoryNode, "uid");
                        String siteUID = DOMUtils.getChildValue(portletCategoryNode, "site-uid");
                        String title = DOMUtils.getChildValue(portletCategoryNode, "title");

                        // uid, site-uid and title are required, while description may be absent.
                        if (UID == null || siteUID == null || title == null) {
                                throw new ImportException(
                                "One or more of UID, siteUID or title are NULL. Cannot proceed with Portlet Category Import.");
                        }

                        String description = DOMUtils.getChildValue(portletCategoryNode, "description");

                        SiteManager siteManager = SiteManager.getInstance();
                        // Check to see if this category is a custom portlet category or a system portlet category
                        boolean isServerDisplayCategoryImport = siteUID.equals(siteManager.getSystemAdminSiteUID());

                        // Find the portlet category based on the UID. In case nothing is found
                        // try to find the portlet category base on the title in case the UID has changed
                        PortletCategory portletCategory = null;
                        try {
                                portletCategory = (PortletCategory) PortletCategoryManager.getInstance().getObjectFromUID(UID);
                        }
                        catch (UIDException uidex) {
                                // Rethrowing uidex below does not leave the method. It lands in
                                // the UIDException handler further down, like any other lookup
                                // failure.
                                try {
                                        // in case of UIDException the portlet category has to be retrieved given the portal site UID
                                        // and the portlet category title because this might have changed.
                                        Site site = SiteManager.getInstance().getSite(siteUID);
                                        if (site == null) {
                                                throw uidex;
                                        }

                                        portletCategory = PortletCategoryManager.getInstance().getPortletCategoryByTitle(title, site);
                                        // When the category is found by title, UID is switched to
                                        // the existing category's UID, so the success log reports
                                        // the UID actually stored.
                                        String newPortletCategoryUID = portletCategory.getUID();
                                        if (!UID.equals(portletCategory.getUID())) {
                                                UID = newPortletCategoryUID;
                                        }
                                }
                                catch (PortletResourceNotFoundException ex) {
                                        // Re-throw in case of portlet failure
                                        Throwable cause = uidex.getCause();
                                        if (cause instanceof PortletPersistenceException) {
                                                PortletPersistenceException ppex = new PortletPersistenceException(uidex);
                                                throw new ImportException(ppex);
                                        }

                                }
                                catch (PortletPersistenceException pex) {
                                        // Re-throw in case of portlet failure
                                        Throwable cause = uidex.getCause();
                                        if (cause instanceof PortletPersistenceException) {
                                                PortletPersistenceException ppex = new PortletPersistenceException(uidex);
                                                throw new ImportException(ppex);
                                        }
                                }
                                catch (UIDException uidexp) {
                                        // Re-throw in case of portlet failure
                                        Throwable cause = uidex.getCause();
                                        if (cause instanceof PortletPersistenceException) {
                                                PortletPersistenceException ppex = new PortletPersistenceException(uidex);
                                                throw new ImportException(ppex);
                                        }

                                }
                        }

                        // Don't create category for a System Display Category if the configuration ask not to
                        if (isServerDisplayCategoryImport && !importServerCategories) {
                                // This check runs after the lookup, so a lookup failure that
                                // aborts still does so even when server category import is off.
                                return;
                        }

                        // Create it if it wasn't found
                        if (portletCategory == null) {
                                // createPortletCategory already saves once. The update and the
                                // save below then run for new and found categories alike.
                                portletCategory = createPortletCategory(siteUID, title, UID, description);
                        }

                        // This should never be null
                        portletCategory = updatePortletCategory(portletCategory, title, description, isServerDisplayCategoryImport,
                                        portletCategoryNode);

                        // Save the portlet category
                        try {
                                // Only a successful save adds the category to the imported
                                // objects. A PortletException becomes an ImportException, which
                                // importObject logs.
                                portletCategory.save();
                                getLogger().logSuccess("PortletCategory", UID, new FormattableString(title, Locale.US));
                                getImportedObjects().add(portletCategory);
                        }
                        catch (PortletException pex) {
                                throw new ImportException(pex);
                        }
                }
        }

        /**
         * Returns the imported objects collection of the base class, looked up reflectively.
         */
        public Collection getImportedObjects() {
                // Calls XMLImporterBase's declared getImportedObjects by reflection with access
                // checks turned off. If the reflective call throws any Exception, a new empty
                // HashSet is returned instead, and additions to it are not kept anywhere.
                Collection retval = new HashSet();
                try {
                        java.lang.reflect.Method superClassMethod = XMLImporterBase.class.getDeclaredMethod("getImportedObjects");
                        superClassMethod.setAccessible(true);
                        retval = (Collection) superClassMethod.invoke(this);
                }
                catch (Exception e) {}

                return retval;
        }

        /**
         * Updates an existing <code> PortletCategory </code> with the given title and description and adds the portlets
         * listed in the node. The portlets of a category outside the system administration site are removed first.
         *
         * @param portletCategory <code> PortletCategory </code> to populate, cannot be <code> null </code>
         * @param title for the <code> PortletCategory </code>
         * @param description for the <code> PortletCategory </code>
         * @param isServerPortletCategory indicates whether the portlet category instance being populated is from the
         *            system administration site
         * @param portletCategoryNode <code> <display-category> </code> node for populating the portlets.
         * @exception ImportException
         * @return <code> portletCategory </code> populated, save state unchanged.
         */
        private PortletCategory updatePortletCategory(PortletCategory portletCategory, String title, String description,
                        boolean isServerPortletCategory, Node portletCategoryNode) throws ImportException {
                if (portletCategory == null) {
                        // Callers always pass a found or newly created category, so null here is
                        // rejected outright rather than skipped.
                        throw new NullPointerException("XMLPortletCategoryImporter.updatePortletCategory(portletCateogry==NULL){}");
                }

                if (title != null) {
                        portletCategory.setTitle(title);
                }

                portletCategory.setDescription(description);

                // Portlets are cleared only for categories outside the system admin site. For a
                // system category the imported portlets are added to those already present.
                if(!isServerPortletCategory) {
                        removeAllPortlets(portletCategory);
                }

                // Now extract the corresponding node values
                NodeList portletListNode = DOMUtils.getNodesByName(portletCategoryNode, "module-list");

                for (int i = 0; i < portletListNode.getLength(); i++) {

                        NodeList portlets = DOMUtils.getNodesByName(portletListNode.item(i), "module-uid");
                        Portlet portlet = null;
                        for (int j = 0; j < portlets.getLength(); j++) {
                                // A module UID that resolves to nothing usable comes back null and
                                // is left out. Other UIDs in the list are still added.
                                portlet = getPortletFromNode(portlets.item(j));

                                if (portlet != null) {
                                        portletCategory.addPortlet(portlet);
                                }
                        }
                }

                return portletCategory;
        }

        /**
         * Resolves a "module-uid" node to a Portlet. An object of UID type "Modules" is a
         * PortalBean converted through PortalBeanRegistry, and type "Portlet" is used as is. Any
         * other type, or a UID that does not resolve, yields null. A failed conversion becomes an
         * ImportException, which aborts the whole category.
         */
        private Portlet getPortletFromNode(Node portletNode) throws ImportException {
                Portlet portlet = null;

                if (portletNode != null) {
                        String portletUID = DOMUtils.getContents(portletNode);
                        UniquelyIdentifiable component = null;

                        try {
                                component = UIDRegistry.getInstance().getObjectFromUID(portletUID);
                                if (component != null) {
                                        if (component.getUIDType().equals("Modules")) {
                                                try {
                                                        portlet = PortalBeanRegistry.getInstance().getPortletFromPortalBean((PortalBean) component);
                                                }
                                                catch (PortletException pex) {
                                                        throw new ImportException(pex);
                                                }
                                        }
                                        else if (component.getUIDType().equals("Portlet")) {
                                                portlet = (Portlet) component;
                                        }
                                }
                        }
                        catch (UIDException uidex) {
                                LOG.info("This portlet UID could not be resolved because its type is no longer supported or it is"
                                        + " not present on this system. UID= " + portletUID);
                        }
                }

                return portlet;
        }

        /**
         * Removes every non-null portlet in the category, walking all pages returned. A null
         * iterator means there is nothing to remove.
         */
        private void removeAllPortlets(PortletCategory portletCategory) {
                if (portletCategory != null) {
                        PagedIterator pi = portletCategory.getPortlets(Integer.MAX_VALUE);

                        while (pi != null && pi.hasNextPage()) {
                                List portlets = (List) pi.nextPage();
                                Portlet portlet = null;
                                Iterator iterator = portlets.iterator();

                                while (iterator.hasNext()) {
                                        portlet = (Portlet) iterator.next();

                                        if (portlet != null) {
                                                portletCategory.removePortlet(portlet);
                                        }
                                }
                        }
                }
        }

        /**
         * Creates and saves a <code> PortletCategory </code> for a specific site <code> UID </code>
         *
         * @param siteUID <code> java.lang.String </code> for the site UID
         * @param title <code> PortletCategory </code> <code> Title </code>, cannot be <code> null </code>
         * @param UID for the <code> PortletCategory </code>
         * @param description for the <code> PortletCategory </code>
         * @return a <code> PortletCategory </code>
         * @exception ImportException
         */
        private PortletCategory createPortletCategory(String siteUID, String title, String UID, String description)
        throws ImportException {
                // siteUID and title are required to create a category. Callers have already
                // checked them, but this method enforces the rule itself.
                if (siteUID == null || title == null) {
                        throw new ImportException("Cannot create Portlet Category with null siteUID or title.");
                }

                try {
                        PortletCategory portletCategory = PortletCategoryManager.getInstance().createPortletCategory(
                                        title, siteUID, null, UID, null);
                        portletCategory.setDescription(description);
                        portletCategory.save();
                        return portletCategory;
                }
                catch (PortletException pex) {
                        throw new ImportException(pex);
                }
        }

        /**
         * Logs a failure importing a particular <code> PortletCategory </code>
         *
         * @param node <code> Node </code> representing a single <code> PortletCategory </code> XML definition
         * @param ex <code> Throwable </code> representing the error importing the <code> PortletCategory </code>
         */
        private void logFailure(Node node, Throwable ex) {
                // uid and title are read again from the failed node, and either may be null when
                // that node failed validation.
                String uid = DOMUtils.getChildValue(node, "uid");
                String title = DOMUtils.getChildValue(node, "title");

                getLogger().logFailure(ex, "Display Category", uid, new FormattableString(title, Locale.US),
                                new FormattableString(ex.getMessage(), Locale.US));
        }

        /**
         * Links a page to portlet categories. Four reserved IDs select special cases, and any
         * other value is treated as a category UID. A null in any of the three arguments throws
         * NullPointerException.
         */
        public static void importPageRelationship(String portletCategoryID, String pageUID, String siteUID) throws UIDException,
        SiteException, PortletPersistenceException, PortletResourceNotFoundException {
                if (portletCategoryID == null) {
                        throw new NullPointerException("XMLPortletCategoryImporter.importPageRelationship(){}");
                }

                if (pageUID == null) {
                        throw new NullPointerException("XMLPortletCategoryImporter.importPageRelationship(){}");
                }

                if (siteUID == null) {
                        throw new NullPointerException("XMLPortletCategoryImporter.importPageRelationship(){}");
                }

                PortletCategoryManager portletCategoryManager = PortletCategoryManager.getInstance();
                SiteManager siteManager = SiteManager.getInstance();
                Site systemAdminSite = siteManager.getSystemAdminSite();
                Page page = PageManager.getInstance().getPage(pageUID);

                if (portletCategoryID.equals("all_system_categories")) {
                        // The two "all_" IDs differ only in the third argument: the system admin
                        // site UID for system categories, siteUID for custom ones.
                        portletCategoryManager.grantEnableAllPortletCategories(page, siteUID, systemAdminSite.getUID());
                }
                else if (portletCategoryID.equals("all_custom_categories")) {
                        portletCategoryManager.grantEnableAllPortletCategories(page, siteUID, siteUID);
                }
                // else if the PortletCategoryID is "System Other Category" the default display category
                // will be the system admin site display category with title "Other"
                else if (portletCategoryID.equals("System Other Category")) {
                        // Both "Other" cases use the system admin site's category titled "Other".
                        // They differ only in the site UID recorded with the page: the system
                        // admin site here, the given siteUID below.
                        PortletCategory portletCategory = portletCategoryManager.getPortletCategoryByTitle("Other", systemAdminSite);

                        portletCategory.addPage(pageUID, systemAdminSite.getUID());
                        portletCategory.save();
                }
                // else if the PortletCategoryID is "Custom Other Category" the system admin site display category
                // with title "Other" is added to the page for the given site
                else if (portletCategoryID.equals("Custom Other Category")) {
                        PortletCategory portletCategory = portletCategoryManager.getPortletCategoryByTitle("Other", systemAdminSite);

                        portletCategory.addPage(pageUID, siteUID);
                        portletCategory.save();
                }
                else {
                        // A category UID that does not resolve throws UIDException to the caller.
                        // In every branch the category is saved right after the page is added.
                        PortletCategory portletCategory = (PortletCategory) PortletCategoryManager.getInstance().getObjectFromUID(
                                        portletCategoryID);

                        portletCategory.addPage(pageUID, siteUID);
                        portletCategory.save();
                }
        }
}
