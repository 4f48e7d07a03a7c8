/*
 * Deployment service provider for "Navigation Items", meaning menu items. On import,
 * clusterDeploymentRequest validates the target, parses the menu XML stored as the descriptor's
 * specialist configuration, runs it through a chain of importers and undoes the changes if the
 * import fails. On export, getComponentArchive runs an exporter chain over one menu item and
 * selects its archive; exportMenuItem also adds archives for its dependencies, grouped by
 * component type. The configuration travels as a string: constructConfigurationFromNode serializes
 * it and addConfigurationToNode restores it under a "menu" element. Each item also has an images
 * directory named by its UID, which undeployment deletes.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.category.XMLCategoryImporter;
import com.epicentric.common.Installation;
import com.epicentric.common.website.HtmlUtils;
import com.epicentric.deployment.AbstractComponentArchive;
import com.epicentric.deployment.AbstractComponentResource;
import com.epicentric.deployment.AbstractDeploymentContext;
import com.epicentric.deployment.ComponentArchiveCarrier;
import com.epicentric.deployment.ComponentDeploymentManager;
import com.epicentric.deployment.ComponentDescriptor;
import com.epicentric.deployment.ComponentTypeNotSupportedException;
import com.epicentric.deployment.DeploymentContext;
import com.epicentric.deployment.DeploymentException;
import com.epicentric.deployment.DeploymentLogger;
import com.epicentric.deployment.DescriptorID;
import com.epicentric.deployment.GenericComponentArchiveCarrier;
import com.epicentric.deployment.GenericComponentManagementServiceProvider;
import com.epicentric.deployment.ImportException;
import com.epicentric.deployment.UnrecognizedNodeException;
import com.epicentric.deployment.XMLMasterImporter;
import com.epicentric.dom.DOMUtils;
import com.epicentric.entity.XMLEntityImporter;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.navigation.MenuItem;
import com.epicentric.navigation.display.MenuItemTreeManager;
import com.epicentric.navigation.display.MenuItemTreeNode;
import com.epicentric.navigation.display.MenuItemTreeRoot;
import com.epicentric.page.XMLPageImporter;
import com.epicentric.site.Site;
import com.epicentric.site.SiteException;
import com.epicentric.site.SiteManager;
import com.epicentric.template.XMLThemeImporter;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.UniquelyIdentifiable;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.log.LogWrapper;
import com.vignette.portal.util.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MenuItemDeploymentManager extends GenericComponentManagementServiceProvider
{
	private XMLSettingsImporter settingsImporter;
	
	/**
	 * Deployment paths for one menu item. Only the web root is set; the JSP and miscellaneous
	 * paths are null.
	 */
	private class Context extends AbstractDeploymentContext
	{
		private String webRoot = null;
		
		public String getWebRootDeploymentPath()
		{
			return this.webRoot;
		}

		public String getJSPRootDeploymentPath()
		{
			return null;
		}

		public String getMiscDeploymentPath(String key) {
			return null;
		}

		/**
		 * Example: with UID "abc" the web root is the install directory, followed by the
		 * configured "portal.enduser.image.path", then "/menuitems/abc" (with the platform's
		 * separator).
		 */
		public Context(String menuItemUID)
		{
			String menuItemsImagesDir = Installation.getInstallDir().toString() + 
										HtmlUtils.getPath("portal.enduser.image.path") +
										File.separator + "menuitems";
			this.webRoot = menuItemsImagesDir + File.separator + menuItemUID;
		}
	}

	private static final String[] SUPPORTED_TYPES =
		new String[] { "Navigation Items" };

	private static final LogWrapper LOG = new LogWrapper(MenuItemDeploymentManager.class);

	public static final String DEPLOYMENT_TYPE = "Navigation Items";

	/**
	 * @see com.epicentric.deployment.ComponentManagementServiceProvider#getSupportedComponentTypes()
	 */
	public String[] getSupportedComponentTypes()
	{
		return SUPPORTED_TYPES;
	}

	/**
	 * @see com.epicentric.deployment.ComponentManagementServiceProvider#
	 *      getSupportedDeploymentPhases(AbstractComponentArchive archive)
	 */
	public int getSupportedDeploymentPhases(AbstractComponentArchive archive)
	{
		return 6;
	}

	/**
	 * @see com.epicentric.deployment.ComponentManagementServiceProvider#
	 *      constructConfigurationFromNode(org.w3c.dom.Node node)
	 */
	public Serializable constructConfigurationFromNode(Node node)
		throws UnrecognizedNodeException
	{
		// Keeps only the "menu" child. The XML declaration is prepended so the stored string
		// parses on its own in validate, clusterDeploymentRequest and addConfigurationToNode.
		Node siteNode = DOMUtils.getChild(node, "menu");
		
		String decl = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		
		return decl + DOMUtils.saveToString(siteNode);
	}

	/**
	 * @see com.epicentric.deployment.ComponentManagementServiceProvider#
	 *      clusterDeploymentRequest(AbstractComponentArchive archive, int phase)
	 */
	public void clusterDeploymentRequest(
			AbstractComponentArchive archive,
			int phase
			)
			throws DeploymentException
	{
		// Phase 1 is ignored; all work happens in the other phases.
		if (phase == 1)
			return;

		DeploymentLogger.getDefaultLogger().log(1,
												archive,
												new FormattableString(
													"ClusterDeploymentRequest being processed",
													java.util.Locale.US
												));

		//validate
		this.validate(archive, phase);
		
		//deploy
		ComponentDescriptor cd = archive.getDescriptor();
		String detail = (String)cd.getSpecialistConfiguration();
		
		Document xmlDocument = DOMUtils.getXMLDocumentFromText(detail);
		Node menuNode = DOMUtils.getChild(xmlDocument, "menu");
		menuNode = DOMUtils.getChild(menuNode, "menu-list");
		
		// Only the first element under menu-list is used; its site-uid selects the target site.
		Node menuItemNode = DOMUtils.getFirstChildElement(menuNode);
		
		Node siteIdNode = DOMUtils.getChild(menuItemNode, "site-uid");
		String siteId = siteIdNode.getTextContent();
		
		Site site = SiteManager.getInstance().getSite(siteId);
		
		// The importers are registered with the master importer, which handles each node of the
		// menu document with the matching importer; the master importer is bound to the target
		// site's UID.
		XMLMasterImporter masterImporter = new MasterMenuImporter(site.getUID());
		masterImporter.add(new XMLCategoryImporter(masterImporter));
        masterImporter.add(new XMLRepositoryElementImporter(masterImporter));
        masterImporter.add(new XMLPageImporter(masterImporter));
        masterImporter.add(new XMLNavigationImporter(masterImporter));
        masterImporter.add(new XMLThemeImporter(masterImporter));
        masterImporter.add(new XMLNavigationBrandingImporter(masterImporter));
        masterImporter.add(new XMLSettingsImporter(masterImporter));
        masterImporter.add(new XMLPortletCategoryImporter(masterImporter));
        masterImporter.add(new XMLAuthorizationImporterNavItem(masterImporter));
        masterImporter.add(new XMLEntityImporter(masterImporter));
        
        
        try 
        {
	         LOG.debug("Initializing UndoManager");
	         // Undo recording starts before the import so any changes it makes can be rolled back
	         // if it throws.
	         UndoOperationManager.start();	         
        	
        	 masterImporter.importObject(xmlDocument.getDocumentElement());
        	  
	         DeploymentLogger
            .getDefaultLogger()
            .addLogs(masterImporter.getDeploymentLogger()
                                   .getLogs());
	         
	        	  // do the actual deploying
	         archive.deploy();
        	  
        } catch (ImportException ie)
        {
	         LOG.error("Caught ImportException " + ie);
	         LOG.debug("Attempting undo...");
	
	         try 
	         {
	            // try to undo our changes..
	            UndoOperationManager.undoAll();
	         } catch (UndoFailedException ex) 
	         {
	            LOG.error("Failed to undo operation.", ex);
	         }
	
	         // The importer's logs are copied to the default logger on failure as well, so the
	         // error details reach the deployment log.
	         DeploymentLogger
	              .getDefaultLogger()
	              .addLogs(masterImporter.getDeploymentLogger()
	                                     .getLogs());
	         throw new DeploymentException(ie);
	     } finally 
	     {
	         // Recorded undo operations are discarded in every case so the next deployment starts
	         // with an empty history.
	         UndoOperationManager.clear();
	     }
	
	     UndoOperationManager.clear();
		
	}

	/**
	 * @see com.epicentric.deployment.ComponentManagementServiceProvider#
	 *      validate(AbstractComponentArchive archive, int phase)
	 */
	public void validate(AbstractComponentArchive archive, int phase)
		throws DeploymentException
	{
		// Parses the configuration the same way as clusterDeploymentRequest and reads the first
		// item's site, parent, friendly URI and UID.
		ComponentDescriptor cd = archive.getDescriptor();
		String detail = (String)cd.getSpecialistConfiguration();
		
		Document xmlDocument = DOMUtils.getXMLDocumentFromText(detail);
		Node menuNode = DOMUtils.getChild(xmlDocument, "menu");
		menuNode = DOMUtils.getChild(menuNode, "menu-list");
		
		Node menuItemNode = DOMUtils.getFirstChildElement(menuNode);
		
		Node siteIdNode = DOMUtils.getChild(menuItemNode, "site-uid");
		String siteId = siteIdNode.getTextContent();
		
		Site site = SiteManager.getInstance().getSite(siteId);
		
		if (site == null)
		{
			throw new DeploymentException("The associated site for the menu item does" +
										  "not exist. Cannot deploy menu item.");
		}
		
		String parentUID = DOMUtils.getChildValue(menuItemNode, "parent-uid");
		String friendlyURI = DOMUtils.getChildValue(menuItemNode, "friendly-uri");
		String uid = DOMUtils.getChildValue(menuItemNode, "uid");
		String type = DOMUtils.getChildValue(menuItemNode, "type");
		Node childListNode = DOMUtils.getChild(menuItemNode, "child-list");
		
		try
		{
			// The parent check runs only when the item has a parent-uid value.
			if (parentUID != null)
			{
				// The returned object is not used; the lookup only proves the parent exists,
				// because a missing UID makes it throw UIDException.
				UIDRegistry.getInstance().getObjectFromUID(parentUID);
			}
		}
		catch (UIDException ex)
		{
			//parent doesn't exist
			throw new DeploymentException("Cannot deploy menu item as parent does not exist.");
		}
		
		if (friendlyURI != null)
		{
			String compUID = null;
			try
			{
				// AliasManager is reached by reflection. If any step fails, the error is logged,
				// compUID stays null and the alias check passes.
				Class aliasMgrClass = Class.forName("com.epicentric.uid.internal.alias.AliasManager");
				//get the alias manager object using the static method getInstance.
				Method instanceMethod = aliasMgrClass.getMethod("getInstance");
				Object aliasMgr = instanceMethod.invoke(null);
				Method aliasUIDMethod = aliasMgrClass.getMethod("getUIDFromAlias", 
																  new Class[]{String.class, 
																		  	  String.class, 
																		  	  String.class});
				// Looks up which component owns this friendly URI among "Menus" aliases in the
				// item's site.
				compUID =  (String)aliasUIDMethod.invoke(aliasMgr, new Object[]{siteId, 
																				"Menus", 
																				friendlyURI});
			}
			catch (Exception e)
			{
				MenuItemDeploymentManager.LOG.error(e);
			}
			
			// An alias held by the same UID is allowed. If the alias resolves to "X" and this
			// item's uid is "Y", deployment is refused.
			if (compUID != null && !compUID.equals(uid))
			{
				//another component has this alias
				throw new DeploymentException("Cannot deploy menu item as another component has the same friendly URL.");
			}
		}
	}

	/**
	 * @see com.epicentric.deployment.ComponentManagementServiceProvider#resourceChangeNotification(AbstractComponentArchive, AbstractComponentResource, int)
	 */
	public void resourceChangeNotification(
		AbstractComponentArchive archive,
		AbstractComponentResource resource,
		int change)
		throws DeploymentException
	{
		DeploymentLogger.getDefaultLogger().log(1,
												archive,
												new FormattableString(
													"MenuItemFileAssetDeploymentManager.resourceChangeNotification:[" +
													resource.getName() + "]",
													java.util.Locale.US
												));

		// Resources with action 1 are deployed unchanged; all others first get the current time as
		// their file date. Both paths deploy.
		if (resource.getAction() == 1)
		{
			resource.deploy();
		}
		else
		{
			//update file date before deploying
			resource.setFileDate(new Date());
			resource.deploy();
		}
	}

	/**
	 * @see com.epicentric.deployment.ComponentManagementServiceProvider#serverUndeploymentRequest(com.epicentric.deployment.AbstractComponentArchive, int)
	 */
	@Override
	public void serverUndeploymentRequest(
		AbstractComponentArchive archive,
		int phase)
		throws DeploymentException
	{
		// The base class undeployment runs first, then the item's images directory from
		// getDeploymentContext is deleted.
		super.serverUndeploymentRequest(archive, phase);
		DeploymentContext context = this.getDeploymentContext(archive);
		String path = context.getWebRootDeploymentPath();
		File dir = new File(path);
		if (dir != null)
		{
			FileUtils.delete(dir);
		}	
	}

	/**
	 * Exports the given menu item and returns its navigation item archive.
	 */
	public AbstractComponentArchive getComponentArchive(
		UniquelyIdentifiable component,
		int majorVersion,
		int minorVersion,
		String build)
		throws DeploymentException
	{
		// Rejects null and any component that is not a MenuItem; both cases throw
		// IllegalArgumentException, not DeploymentException.
		if (component == null)
		{
			throw new IllegalArgumentException(
				"MenuItemFileAssetDeploymentManager.getComponentArchive: " +
				"Cannot export null component.");
		}
		if (!(component instanceof MenuItem))
		{
			throw new IllegalArgumentException(
				"MenuItemFileAssetDeploymentManager.getComponentArchive: " +
				"Cannot export non-menuitem component.");
		}
		
		Site site = null;
		try
		{
			// The site is the first one whose menu tree contains this item; an item in no site is
			// rejected as well.
			site = getSiteForMenuItem((MenuItem)component);
		}
		catch (SiteException ex)
		{
			throw new IllegalArgumentException(
					"MenuItemFileAssetDeploymentManager.getComponentArchive: " +
					"Cannot resolve site for menu item.", ex);
		}
		
		if (site == null)
		{
			throw new IllegalArgumentException(
					"MenuItemFileAssetDeploymentManager.getComponentArchive: " +
					"Cannot resolve site for menu item.");
		}
		
		AbstractComponentArchive result = null;
		
		// The exporter is bound to the item's site UID and carries the requested version and build
		// into the archives it creates.
		MasterMenuExporter masterExporter = new MasterMenuExporter(
												DOMUtils.createDocument(),
												majorVersion, minorVersion,
												build,
												2,
												site.getUID());
		
		// Exporters are registered by fully qualified class name.
		masterExporter.add("com.epicentric.category.XMLCategoryExporter");
		masterExporter.add("com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove.XMLNavItemExporter");
		masterExporter.add("com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove.XMLSimpleNavigationFileAssetExporter");
		masterExporter.add("com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove.XMLPageExporter");
		masterExporter.add("com.vignette.portal.portlet.management.external.deployment.XMLPortletExporter");
		masterExporter.add("com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove.XMLRepositoryElementExporter");
		masterExporter.add("com.epicentric.settings.XMLSettingsExporter");
		masterExporter.add("com.epicentric.template.XMLTemplateExporter");
		masterExporter.add("com.epicentric.template.XMLBrandingExporter");
		masterExporter.add("com.epicentric.template.XMLThemeExporter");
		masterExporter.add("com.vignette.portal.portlet.management.external.deployment.XMLPortletCategoryExporter");
		masterExporter.add("com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove.XMLAuthorizationExporterNavItem");
		masterExporter.add("com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove.XMLEntityExporter");
		
		// do the actual exporting
		masterExporter.exportObject(component, true);	
		
		// The exporter's output is retrieved under the component's UID; this carrier may hold
		// archives of several types.
		ComponentArchiveCarrier carrier = masterExporter.getComponentArchiveCarrier(component.getUID());
		
		DeploymentLogger.getDefaultLogger().addLogs(	
				masterExporter.getDeploymentLogger().getLogs());
	
		// Only "Navigation Items" archives are searched. The one whose component ID equals this
		// item's UID is returned, or null if none matches.
		List archives = carrier.getArchivesByType("Navigation Items");

	    // Find the nav item archive
        for (Iterator i = archives.iterator(); i.hasNext(); ) 
        {
           AbstractComponentArchive archive = (AbstractComponentArchive) i.next();

           if (archive != null && archive.getDescriptor().getDescriptorID().getComponentID()
                       .equals(component.getUID())) 
           {
              result = archive;
              break;
           }
        }

		return result;
	}

	/**
	 * @see com.epicentric.deployment.ComponentManagementServiceProvider#getDeploymentContext(com.epicentric.deployment.AbstractComponentArchive)
	 */
	public DeploymentContext getDeploymentContext(
		AbstractComponentArchive archive)
	{
		// The context is built from the archive's component ID, which is the menu item's UID.
		String menuItemUID = archive.getDescriptor().getDescriptorID().getComponentID();
		return new Context(menuItemUID);
	}

	/**
	 * @see com.epicentric.deployment.ComponentManagementServiceProvider#
	 *      addConfigurationToNode(AbstractComponentArchive archive, org.w3c.dom.Node node)
	 */
	public void addConfigurationToNode(
		AbstractComponentArchive archive,
		org.w3c.dom.Node node)
		throws UnrecognizedNodeException
	{
		ComponentDescriptor cd = archive.getDescriptor();
		String xmlString = (String)cd.getSpecialistConfiguration();
		
		Document doc = DOMUtils.getXMLDocumentFromText(xmlString);
		Element docElement = doc.getDocumentElement();
		
		// The new "menu" element is created in the document that owns node, and the parsed
		// configuration is copied into it, because node belongs to a different document than the
		// parsed one.
		Document parentDoc = DOMUtils.getOwnerDocument(node);
		
		Element topElement = parentDoc.createElement("menu");
		DOMUtils.copyInto(docElement, topElement);
		
		node.appendChild(topElement);
		
		// fill in the title and description
		DescriptorID did = cd.getDescriptorID();
		String itemUID = did.getComponentID();
		try 
		{
			// Title and description on the descriptor are refreshed from the live menu item. If
			// the UID no longer resolves, the stored values are kept without an error.
			MenuItem item =
					(MenuItem) UIDRegistry.getInstance().getObjectFromUID(itemUID);
			did.setTitle(item.getTitle());
			did.setDescription(item.getDescription());
		}
		catch (UIDException e) {}
	}
	
	/**
	 * Returns the first site, in the order getAllSites gives, whose menu tree contains a node for
	 * the item's UID, or null if no site does.
	 */
	public static Site getSiteForMenuItem(MenuItem mi)
	throws SiteException
	{
		Site result = null;
		
		Collection sites = SiteManager.getInstance().getAllSites();
		Iterator i = sites.iterator();
		while(i.hasNext())
		{
			Site site = (Site)i.next();
			MenuItemTreeRoot root = MenuItemTreeManager.getInstance().getMenuItemTree(site, null);
			MenuItemTreeNode treeNode = root.getMenuItemTreeNode(mi.getUID());
			if (treeNode != null)
			{
				result = site;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a carrier named by the item's UID that holds the item's own archive plus one
	 * sub-carrier for each dependency type.
	 */
	public ComponentArchiveCarrier exportMenuItem(String menuItemUID) throws
			ComponentTypeNotSupportedException, DeploymentException
		{
			if (menuItemUID == null) {
				throw new IllegalArgumentException("Cannot pass null component to export");
			}
			
			UIDRegistry uidRegistry = UIDRegistry.getInstance();
			ComponentDeploymentManager cdm = ComponentDeploymentManager.getInstance();
			
			//get our target object
			MenuItem menuItem = null;
			try {
				// A UID that does not resolve is logged and rethrown as DeploymentException.
				menuItem = (MenuItem)uidRegistry.getObjectFromUID(menuItemUID);
			} catch (UIDException e) {
				MenuItemDeploymentManager.LOG.error(e);
				throw new DeploymentException(e);
			}

			// Create a carrier
			ComponentArchiveCarrier carrier = new GenericComponentArchiveCarrier(menuItemUID);

			// Add the menu item archive
			AbstractComponentArchive archive =
					this.getComponentArchive(menuItem, 1, 0, "gold");
			
			carrier.add(archive);

			// Now, add dependencies
			// start by reseting the deployment logger
			resetDeploymentLog();
			// and continue populating the carrier

			Set dependencies = new HashSet();
			// Required and previous components are merged into a set, so the same DescriptorID
			// listed in both is exported once, as far as DescriptorID equality allows.
			dependencies.addAll(Arrays.asList(archive.getDescriptor().getRequiredComponents()));

			dependencies.addAll(Arrays.asList(archive.getDescriptor().getPreviousComponents()));
			
	        UniquelyIdentifiable obj;

	        //need to group archives according to their type
	        Map trucks = new HashMap();
	        
	        for (Iterator i = dependencies.iterator(); i.hasNext(); ) {
	            DescriptorID dependant = (DescriptorID) i.next();
	            try {
					obj = uidRegistry.getObjectFromUID(dependant.getComponentID());
		            // System objects are skipped and are not exported with the item.
		            if (!uidRegistry.isSystem(obj)) {
		                // Archives are grouped by component type, one carrier per type string,
		                // created the first time that type is seen.
		                ComponentArchiveCarrier truck =
		                	(ComponentArchiveCarrier) trucks.get(dependant.getComponentType());
		                if (truck == null) {
		                    truck = new GenericComponentArchiveCarrier(dependant.getComponentType());
		                    trucks.put(dependant.getComponentType(), truck);
		                }
		                
	                    truck.add(cdm.getComponentArchive(obj, dependant.getMajorVersion(),
	                            dependant.getMinorVersion(), dependant.getBuild()));
		            }
				} catch (UIDException e) {
					// A dependency whose UID does not resolve is logged as a warning against the
					// item's archive, and the export continues with the remaining dependencies.
					DeploymentLogger.getDefaultLogger().log(
							2,
							e,
							archive,
							new FormattableString(e.toString(),
							                      java.util.Locale.US));
				}
			}
			
	        for (Iterator i = trucks.values().iterator(); i.hasNext();) {
	            carrier.add(i.next());
	        }
	        
	        // write the export log
	        flushDeploymentLog();

			return carrier;
		}
	
	/**
	 * Calls the logger's non-public reset method by reflection; any failure is only logged.
	 */
	static void resetDeploymentLog() {
		try {
			Method resetMethod =
				DeploymentLogger.class.getDeclaredMethod("reset");
			resetMethod.setAccessible(true);
			resetMethod.invoke(DeploymentLogger.getDefaultLogger());
		} catch (Exception e) {
			MenuItemDeploymentManager.LOG.error(e);
		}
	}
	
	/**
	 * Calls the deployment manager's non-public logToFile by reflection with the label "Export";
	 * any failure is only logged.
	 */
	static void flushDeploymentLog() {
		try {
			Method logMethod =
				ComponentDeploymentManager.class.getDeclaredMethod("logToFile", String.class);
			logMethod.setAccessible(true);
			logMethod.invoke(ComponentDeploymentManager.getInstance(), "Export");
		} catch (Exception e) {
			MenuItemDeploymentManager.LOG.error(e);
		}
	}
}
