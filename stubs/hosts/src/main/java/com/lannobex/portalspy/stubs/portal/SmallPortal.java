// Stand-in host example (not a product host): the small portal the stand-in portal host starts with.
package com.lannobex.portalspy.stubs.portal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.epicentric.metastore.MetaStore;
import com.epicentric.navigation.Menu;
import com.epicentric.navigation.MenuItem;
import com.epicentric.navigation.SharedMenu;
import com.epicentric.page.Page;
import com.epicentric.portalbeans.PortalBeanDescriptor;
import com.epicentric.site.Site;
import com.epicentric.template.BrandingManager;
import com.epicentric.template.Theme;
import com.epicentric.template.sqltemplatemanager.SQLStyle;
import com.epicentric.template.sqltemplatemanager.SQLTemplate;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.UniquelyIdentifiable;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.config.ConfigCategory;
import com.vignette.portal.config.ConfigConsoleManager;
import com.vignette.portal.config.ConfigProperty;
import com.vignette.portal.portlet.management.external.PortletServiceProvider;
import com.vignette.portal.portlet.management.internal.implementation.provider.jsr.JsrPortletTypeSpiImpl;
import com.vignette.portal.portlet.management.internal.implementation.provider.portalbean.PortalBeanPortletTypeSpiImpl;
import com.vignette.portal.portlet.management.internal.implementation.standard.StandardPortlet;
import com.vignette.portal.portlet.management.internal.implementation.standard.StandardPortletType;

final class SmallPortal {

    private SmallPortal() {
    }

    /**
     * The installation folder (config files, system folder; the log is the stand-in's, in memory) and the portal's objects, in the stand-in's memory:
     * two sites with pages and a navigation, PortalBean and JSR portlet types with instances, a theme, styles,
     * configuration console categories.
     *
     * @return the portal webapp's folder
     */
    static File seed(File install) throws IOException, UIDException {
        // read once by the stand-in's Installation: set before the portal's classes are used
        System.setProperty("com.vignette.portal.installdir.path", install.getAbsolutePath());
        File web = new File(install, "web");
        write(new File(install, "config/portal.xml"), "<portal>\n  <cache size=\"500\"/>\n</portal>\n");
        write(new File(install, "config/properties.txt"), "portal.name=Small portal\nportal.session.timeout=30\n");
        write(new File(install, "system/vignette_metrics_map.xml"), "<metrics-map>\n  <namespace name=\"db\"/>\n</metrics-map>\n");
        write(new File(web, "WEB-INF/config/beans/defs/clock.pbd"), "<bean id=\"clock\" class=\"com.example.ClockBean\"/>\n");
        write(new File(web, "WEB-INF/web.xml"), "<web-app/>\n");
        write(new File(web, "templates/tmpl-look/style-blue/style.jsp"), "<%-- blue style --%>\n<div class=\"blue\"><jsp:include page=\"body.jsp\"/></div>\n");
        write(new File(web, "templates/tmpl-look/style-blue/labels.properties"), "title=Blue\n");

        // the admin console's component configurations
        MetaStore.getDefaultMetaStore().getFolder("/system/adminconsole/components/config/", true);

        UIDRegistry registry = UIDRegistry.getInstance();
        Page home = new Page("page-home", "Home", "start page");
        Page news = new Page("page-news", "News", "latest news");
        Page partners = new Page("page-partners", "Partners", "partner list");
        site(registry, new Site("site-intranet", "intranet", "Intranet", "the company site"), home, news);
        site(registry, new Site("site-extranet", "extranet", "Extranet", "for partners"), partners);

        PortalBeanDescriptor clockBean = new PortalBeanDescriptor("clock", "com.example.ClockBean", "Clock", "shows the time");
        StandardPortletType clock = new StandardPortletType("ptype-clock", "Clock", "shows the time",
                new PortletServiceProvider("PortalBean"), new PortalBeanPortletTypeSpiImpl(clockBean));
        StandardPortletType weather = new StandardPortletType("ptype-weather", "Weather", "the forecast",
                new PortletServiceProvider("JSR"), new JsrPortletTypeSpiImpl("weather", "weather-app"));
        register(registry, clockBean, clock, weather);
        StandardPortlet lobbyClock = new StandardPortlet("portlet-lobby-clock", "lobby-clock", "Lobby clock", "", clock, "spi-clock-1");
        lobbyClock.setProperty("timezone", "UTC");
        lobbyClock.setProperty("format", "24h");
        lobbyClock.setProperty("seconds", "shown");
        portlet(registry, lobbyClock, home);
        portlet(registry, new StandardPortlet("portlet-forecast", "forecast", "Forecast", "", weather, "spi-weather-1"), news);

        SQLTemplate look = new SQLTemplate("tmpl-look", "templatetype_ui_element", "Look", "page look", "");
        SQLTemplate grid = new SQLTemplate("tmpl-grid", "templatetype_ui_grid_element", "Grid", "page grid", "");
        SQLStyle blue = new SQLStyle("style-blue", "Styles", "tmpl-look", "Blue", "blue look", "tmpl-look/style-blue", "style.jsp");
        SQLStyle twoColumns = new SQLStyle("style-2col", "Styles", "tmpl-grid", "Two columns", "", "tmpl-grid/style-2col", "grid.jsp");
        look.addStyle(blue);
        grid.addStyle(twoColumns);
        Theme theme = new Theme("theme-corporate", "Corporate", "the company look");
        theme.setStyle(look, blue);
        register(registry, look, grid, blue, twoColumns, theme);
        // the portal's system defaults
        BrandingManager.getInstance().setSystemDefaultTheme(theme, false);
        BrandingManager.getInstance().setSystemDefaultGridStyle(twoColumns, false);

        ConfigConsoleManager.addCategory(new ConfigCategory("portal", "Portal", "portal.cache"), true,
                new ConfigProperty("portal.name", "String", "Small portal", "the portal's name", true));
        ConfigConsoleManager.addCategory(new ConfigCategory("portal.cache", "Cache"), false,
                new ConfigProperty("cache.size", "Integer", "500", "entries kept", true),
                new ConfigProperty("cache.ttl", "Integer", "60", "seconds", false));
        return web;
    }

    /** a site, its pages and a navigation (a navigation block as root menu, one item per page) */
    private static void site(UIDRegistry registry, Site site, Page... pages) throws UIDException {
        Menu root = SharedMenu.create(site.getUID() + "-nav", site.getTitle());
        site.setMenu(root);
        register(registry, site, root);
        for (Page page : pages) {
            MenuItem item = MenuItem.create(page.getUID() + "-item", page.getTitle(), "linktype_page", page.getUID(), root.getUID());
            root.addMenuItem(item);
            register(registry, page, item);
        }
    }

    private static void portlet(UIDRegistry registry, StandardPortlet portlet, Page page) throws UIDException {
        page.addPortletUID(portlet.getUID());
        register(registry, portlet);
    }

    private static void register(UIDRegistry registry, UniquelyIdentifiable... objects) throws UIDException {
        for (UniquelyIdentifiable o : objects) {
            registry.registerUID(o);
        }
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
