/*
 * Gathers a portal page and the objects it depends on for an XML export, then writes the gathered
 * pages as one page-list element. When the master exporter passes in a page, visitPage records it.
 * It then sends related objects back through the master exporter: each portlet placed in the
 * page's layout cells and that portlet's category, the site branding values, theme and grid style
 * for the page, the portlet categories exportable for the page, and repository settings through
 * the shared RepositorySettingsExporter. A failure in one stage is logged at level 2 and the later
 * stages still run. getNode is called afterwards and renders every recorded page through a single
 * DOMGenerator.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.deployment.ComponentArchiveCarrier;
import com.epicentric.deployment.GenericComponentArchiveCarrier;
import com.epicentric.deployment.XMLExporterBase;
import com.epicentric.deployment.XMLMasterExporter;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.page.DOMGenerator;
import com.epicentric.page.Page;
import com.epicentric.page.PageException;
import com.epicentric.page.PageLayout;
import com.epicentric.page.PageModuleSet;
import com.epicentric.site.Site;
import com.epicentric.site.SiteException;
import com.epicentric.site.SiteManager;
import com.epicentric.template.BrandingManager;
import com.epicentric.template.Style;
import com.epicentric.template.Theme;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.log.LogWrapper;
import com.vignette.portal.portlet.management.external.Portlet;
import com.vignette.portal.portlet.management.external.PortletCategory;
import com.vignette.portal.portlet.management.external.PortletCategoryManager;
import com.vignette.portal.portlet.management.external.PortletManager;
import com.vignette.portal.portlet.management.external.PortletPersistenceException;
import com.vignette.portal.portlet.management.external.PortletResourceNotFoundException;
import com.vignette.portal.portlet.management.external.deployment.XMLPortletCategoryExporter;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLPageExporter extends XMLExporterBase
{
    private static final LogWrapper LOG = new LogWrapper(XMLPageExporter.class);

    /**
     * One helper is shared by every visit and gets the master exporter on each call, so the
     * repository settings of pages, portlets, themes and grid styles all end up in the same
     * export.
     */
    private RepositorySettingsExporter rse = new RepositorySettingsExporter();

    public XMLPageExporter(XMLMasterExporter masterExporter)
    {
        super(masterExporter);
    }

    /**
     * Only Page is claimed, so the master exporter routes pages here, and exportObject ignores any
     * other object it receives.
     */
    public Collection getExportableClasses()
    { return Collections.singleton(Page.class); }

    public void exportObject(Object object)
    {
        if (object instanceof Page)
        {
            visitPage((Page)object);
        }
    }

    public Node getNode()
    {
        // The wrapper element comes from the master exporter's shared document, so the generator's
        // fragment, built on that same document, can be appended to it.
        Element result = getMasterExporter().getDocument().createElement("page-list");

        DOMGenerator generator = new DOMGenerator(getMasterExporter().getDocument(), getLogger());

        getLogger().log(1, "Pages", "page", new FormattableString("page", Locale.US), new FormattableString("Starting ...", Locale.US));

        Iterator i = getExportedObjects().iterator();

        // Each recorded page is rendered with the site UID of the master exporter, in the order
        // the exported-objects collection yields them.
        while (i.hasNext()) 
        { generator.visitPage((Page)i.next(), getMasterExporter().getSiteUID()); }
        
        // The generator collects all pages into one fragment, which is appended once after the
        // loop; if no pages were recorded, page-list gets whatever that fragment holds.
        result.appendChild(generator.getDocumentFragment());

        return result;
    }

    public ComponentArchiveCarrier getComponentArchiveCarrier()
    { return new GenericComponentArchiveCarrier("page"); }

    private void visitPage(Page page)
    {
        // The page is recorded before any dependent is visited, so it is still exported if every
        // later stage fails.
        addExportedObject(page);
        // Each of the four stages below has its own try block, so a failure in one is logged and
        // the others still run.
        try
        {
            Iterator i = page.getAllPageModuleSets();

            while (i.hasNext())
            {
                PageModuleSet pageModuleSet = (PageModuleSet)i.next();

                visitPageModuleSet(page, pageModuleSet);
            }
        }
        catch (PageException ex)
        {
            getLogger().log(2, "Pages", page.getTitle(), 
                    new FormattableString(page.getTitle(), Locale.US),
                    new FormattableString("Cannot retrieve page module set", Locale.US));
        }

        try
        {
            visitStyles(page);
        }
        catch (UIDException ex)
        {
            getLogger().log(2, "Pages", page.getUID(), 
                    new FormattableString(page.getTitle(), Locale.US),
                    new FormattableString("Cannot retrieve the site object from the master exporter", Locale.US));
        }

        try
        {
            rse.visitRepositoryElement(getMasterExporter(), page);
        }
        catch (Exception ex)
        {
            getLogger().log(2, "Pages", page.getUID(), 
                    new FormattableString(page.getTitle(), Locale.US),
                    new FormattableString("Cannot retrieve the repository reference for the page", Locale.US));
        }     

        try
        {
            visitPortletCategory(page, getMasterExporter().getSiteUID());
        }
        catch (SiteException e)
        {
            getLogger().log(2, "Pages", page.getUID(), 
                    new FormattableString(page.getTitle(), Locale.US),
                    new FormattableString("Cannot retrieve the site object from the master exporter" +
                            " or Cannot retrieve/use the site using UID", Locale.US));
        }
        catch (PortletPersistenceException pe)
        {
            getLogger().log(2, "Pages", page.getUID(), 
                    new FormattableString(page.getTitle(), Locale.US),
                    new FormattableString("Cannot retrieve/use the PortletCategory objects", Locale.US));
        }
    }

    private void visitPageModuleSet(Page page, PageModuleSet pageModuleSet)
    {
        // The bounds are re-read from the page's layout on every loop test, not from the module
        // set. For example, a layout with two dividers of 3 and 1 cells visits (0,0), (0,1),
        // (0,2), (1,0).
        for (int divider = 0; divider < page.getPageLayout().getDividerCount(); ++divider)
        {
            for (int cell = 0; cell < page.getPageLayout().getCellCount(divider); ++cell)
            {
                String[] portlets = pageModuleSet.getPortletUIDs(divider, cell);
                
                // A cell may return null instead of an empty array; such a cell is skipped.
                if (portlets != null)
                {
                    for (int i = 0; i < portlets.length; i++) {
                        Portlet portlet = null;
                        PortletCategory category;
                        
                        try {
                            // An unresolvable UID is logged, leaves portlet null and is skipped by
                            // the check below, and the loop moves on to the next UID.
                            portlet = (Portlet)PortletManager.getInstance().getObjectFromUID(portlets[i]);
                        } catch (UIDException e) {
                            getLogger().log(2, "Pages", page.getUID(), 
                                    new FormattableString(page.getTitle(), Locale.US), 
                                    new FormattableString("Cannot retrieve the Portlet object from the master exporter", Locale.US));
                        }
                        
                        if (portlet != null)
                        {
                            // The portlet goes through the master exporter, which dispatches it to
                            // the exporter that handles portlets. A portlet placed in several
                            // cells or module sets is passed once for each placement.
                            getMasterExporter().exportObject(portlet);
                            try
                            {
                                rse.visitRepositoryElement(getMasterExporter(), portlet);
                            }
                            catch (Exception ex)
                            {
                                getLogger().log(2, "Portlets", portlet.getUID(),
                                        new FormattableString(portlet.getTitle(), Locale.US),
                                        new FormattableString("Cannot retrieve the repository reference for the portlet", Locale.US));
                            }
                            
                            try {
                                // The category is looked up for the site of this export, which is
                                // resolved again through SiteManager for each portlet.
                                category = portlet.getPortletCategory(SiteManager.getInstance().getSite(getMasterExporter().getSiteUID()));
                                getMasterExporter().exportObject(category);
                            } catch (PortletPersistenceException e) {
                                getLogger().log(2, "Pages", page.getUID(), 
                                        new FormattableString(page.getTitle(), Locale.US), 
                                        new FormattableString("Cannot export PortletCategory object from the master exporter", Locale.US));
                            } catch (PortletResourceNotFoundException e) {
                                getLogger().log(2, "Pages", page.getUID(), 
                                        new FormattableString(page.getTitle(), Locale.US), 
                                        new FormattableString("Cannot export PortletCategory object from the master exporter", Locale.US));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the master exporter has no site UID. Otherwise it exports a panel chrome
     * style for each layout cell, then the page theme, then the grid style, each wrapped in a
     * BrandingValue with its own branding key.
     */
    private void visitStyles(Page page) throws UIDException
    {
        if (getMasterExporter().getSiteUID() != null)
        {
            Site site = (Site)UIDRegistry.getInstance().getObjectFromUID(getMasterExporter().getSiteUID());
            BrandingManager bm = BrandingManager.getInstance();
            PageLayout pl = page.getPageLayout();
            for (int divider = 0; divider < pl.getDividerCount(); ++divider)
            {
                for (int cell = 0; cell < pl.getCellCount(divider); ++cell)
                {
                    String cellID = pl.getCellID(divider, cell);
                    Style style = bm.getSitePanelChromeStyle(site, cellID, false);
                    if (style != null)
                    {
                        // Only the branding value is exported for a cell style; the style object
                        // itself is not passed on, unlike the theme and grid style below.
                        com.epicentric.template.BrandingValue branding = new BrandingValue("site-panel-chrome-style", style, site, null, null, cellID, false);
                        getMasterExporter().exportObject(branding);
                    }
                }
            }
            Theme theme = BrandingUtils.getSitePageTheme(site, page);
            if (theme != null)
            {
                com.epicentric.template.BrandingValue branding = new BrandingValue("site-page-theme", site, page, theme);
                getMasterExporter().exportObject(branding);
                // The branding value and the theme object are both exported, and then the theme's
                // repository settings.
                getMasterExporter().exportObject(theme);
                try
                {
                    rse.visitRepositoryElement(getMasterExporter(), theme);
                }
                catch (Exception ex)
                {
                    getLogger().log(2, "Themes", theme.getUID(), 
                            new FormattableString(theme.getTitle(), Locale.US),
                            new FormattableString("Cannot retrieve the repository reference for the theme", Locale.US));
                }
            }
            Style style = BrandingUtils.getSitePageGridStyle(site, page);
            if (style != null)
            {
                com.epicentric.template.BrandingValue branding = new BrandingValue("site-page-grid-style", style, site, null, page);
                getMasterExporter().exportObject(branding);
                // As with the theme, the style travels both inside its branding value and as an
                // object of its own.
                getMasterExporter().exportObject(style);
                try
                {
                    rse.visitRepositoryElement(getMasterExporter(), style);
                }
                catch (Exception ex)
                {
                    getLogger().log(2, "Grids", style.getUID(), 
                            new FormattableString(style.getTitle(), Locale.US),
                            new FormattableString("Cannot retrieve the repository reference for the grid", Locale.US));
                }
            }
        }
    }

    /**
     * Asks the category exporter which category UIDs are exportable for this page and site,
     * resolves each one and hands it to the master exporter. A UID that cannot be resolved is
     * logged and skipped. SiteException and PortletPersistenceException leave the method and are
     * logged by visitPage.
     */
    private void visitPortletCategory(Page page, String siteUID) throws SiteException, PortletPersistenceException
    {
        for (Iterator i = XMLPortletCategoryExporter.getExportablePortletCategoryUIDs(page.getUID(), siteUID).iterator(); i.hasNext(); )
        {
            String portletCategoryUID = (String)i.next();
            PortletCategory portletCategory = null;

            try
            {
                portletCategory = (PortletCategory)PortletCategoryManager.getInstance().getObjectFromUID(portletCategoryUID);
                getMasterExporter().exportObject(portletCategory);
            }
            catch (UIDException e)
            {
                getLogger().log(2, "Pages", page.getUID(),
                        new FormattableString(page.getTitle(), Locale.US),
                        new FormattableString("Cannot retrieve PortletCategory with UID " + portletCategoryUID + " for Export.", Locale.US));
            }
        }
    }
}
