/*
 * Collects menu items that carry images and packages each one as a "Menuitem File Assets"
 * component archive inside a "navigationFileAssets" carrier. exportObject records MenuItem objects
 * not yet exported and keeps those whose reflective hasImages call returns true.
 * getComponentArchiveCarrier then builds one archive per kept item through the deployment
 * manager's service provider for that type. An already deployed archive's version numbers are
 * reused. The XML this exporter adds is only an empty MENUITEM_FILE_ASSETS element.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.common.Installation;
import com.epicentric.deployment.AbstractComponentArchive;
import com.epicentric.deployment.ComponentArchiveCarrier;
import com.epicentric.deployment.ComponentDeploymentManager;
import com.epicentric.deployment.ComponentManagementServiceProvider;
import com.epicentric.deployment.ComponentTypeNotSupportedException;
import com.epicentric.deployment.DeploymentException;
import com.epicentric.deployment.GenericComponentArchiveCarrier;
import com.epicentric.deployment.XMLExporterBase;
import com.epicentric.deployment.XMLMasterExporter;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.navigation.Menu;
import com.epicentric.navigation.MenuItem;
import com.epicentric.uid.UniquelyIdentifiable;
import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.vignette.portal.log.LogWrapper;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.w3c.dom.Node;

public class XMLSimpleNavigationFileAssetExporter extends XMLExporterBase
{
    private static final LogWrapper LOG = new LogWrapper(XMLSimpleNavigationFileAssetExporter.class);

    
    /**
     * Entries here count as already exported: exportObject skips them and getExportedObjects
     * includes them.
     */
    private HashSet childMenus;
    private HashSet menuItemsWithFileAssets;
    /**
     * Stays null on portal versions below 7.2 or when MenuItem lacks a declared hasImages method;
     * while null, exportObject does nothing.
     */
    private Method hasImageMethod = null;

    public XMLSimpleNavigationFileAssetExporter(XMLMasterExporter masterExporter)
    {
        super(masterExporter);
        childMenus = new HashSet();
        menuItemsWithFileAssets = new HashSet();
        if (VersionInfo.numericPortalVersion(Installation.getVersionOnly()) >= 7.2)
        {
            try
            {
                hasImageMethod = MenuItem.class.getDeclaredMethod("hasImages");
            }
            catch (NoSuchMethodException e)
            {
                LOG.error(e);
            }
        }
    }

    public Collection getExportableClasses()
    {
        return Collections.singleton(Menu.class);
    }

    public void exportObject(Object object)
    {
        // The item is marked exported before its images are checked, so it is only looked at once;
        // if the reflective call fails or returns null, the exception is caught and hasImages
        // stays false.
        if (object instanceof MenuItem && !getExportedObjects().contains(object) && !childMenus.contains(object) && hasImageMethod != null)
        {
            addExportedObject(object);
            MenuItem mi = (MenuItem)object;
            boolean hasImages = false;
            try
            {
                hasImages = (Boolean) hasImageMethod.invoke(mi);
            }
            catch (Exception e)
            {
                LOG.error(e);
            }
            if (hasImages)
            {
                menuItemsWithFileAssets.add(mi);
            }
        }
    }

    /**
     * Builds one archive per recorded item, in HashSet order with no fixed sequence; an item whose
     * archive throws DeploymentException is logged and left out, and the rest are still added.
     */
    public ComponentArchiveCarrier getComponentArchiveCarrier()
    {
        AbstractComponentArchive archive;

        GenericComponentArchiveCarrier carrier = new GenericComponentArchiveCarrier("navigationFileAssets");
        
        Iterator iterator = menuItemsWithFileAssets.iterator();
        UniquelyIdentifiable uniqueObj = null;

        while (iterator.hasNext())
        {
            uniqueObj = (UniquelyIdentifiable) iterator.next();
            try
            {
                archive = XMLSimpleNavigationFileAssetExporter.getComponentArchive(uniqueObj, "Menuitem File Assets");
                carrier.add(archive);
            }
            catch (DeploymentException ex)
            {
                getLogger().logFailure(ex, uniqueObj.getUIDType(), uniqueObj.getUID(), new FormattableString(uniqueObj.getUID(), Locale.US), new FormattableString("cannot create template archive"));
            }
        }

        return carrier;
    }

    /**
     * Looks up an already deployed archive under the given type, or the component's UID type when
     * the type is null, and reuses its major, minor and build. Otherwise it uses 1, 0 and "gold".
     * The same key chooses the service provider, and a missing provider throws
     * ComponentTypeNotSupportedException.
     */
    private static AbstractComponentArchive getComponentArchive(UniquelyIdentifiable component, String type) throws DeploymentException
    {
        if (component == null)
        {
            throw new IllegalArgumentException("Cannot pass null component to export");
        }

        ComponentDeploymentManager deploymentManager = ComponentDeploymentManager.getInstance();

        int major = 1;
        int minor = 0;
        String build = "gold";
        AbstractComponentArchive archive = deploymentManager
                .getDeployedComponentArchive(type != null ? type : component.getUIDType(), component.getUID());
        if (archive != null)
        {

            major = archive.getVersion().getMajor();
            minor = archive.getVersion().getMinor();
            build = archive.getVersion().getBuild();
        }

        ComponentManagementServiceProvider serviceProvider = null;
        if (type != null)
        {
            serviceProvider = deploymentManager.getServiceProviderForType(type);
        }
        else
        {
            serviceProvider = deploymentManager.getServiceProviderForType(component.getUIDType());
        }

        if (serviceProvider == null)
        {
            throw new ComponentTypeNotSupportedException("Export " + component.getUIDType() + " is not supported");
        }

        // Resets the MenuItemDeploymentManager deployment log before the archive is built and
        // flushes it after, so the log covers only this component's archive.
        MenuItemDeploymentManager.resetDeploymentLog();

        AbstractComponentArchive result = serviceProvider.getComponentArchive(component, major, minor, build);

        MenuItemDeploymentManager.flushDeploymentLog();

        return result;
    }

    public Node getNode()
    {
        // Creates a new empty element on each call; it is not attached to the document here.
        return getMasterExporter().getDocument().createElement("MENUITEM_FILE_ASSETS");
    }

    @Override
    public Collection getExportedObjects()
    {
        // Returns a new LinkedHashSet each time, holding the base class's exported objects
        // followed by a copy of childMenus, so changing the result affects neither source.
        Collection result = new LinkedHashSet();
        result.addAll(super.getExportedObjects());
        result.addAll((Collection) childMenus.clone());
        return result;
    }

}
