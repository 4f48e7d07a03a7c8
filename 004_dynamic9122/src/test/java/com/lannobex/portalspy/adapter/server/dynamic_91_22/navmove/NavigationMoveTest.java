package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.epicentric.deployment.XMLMasterExporter;
import com.epicentric.dom.DOMUtils;
import com.epicentric.navigation.Menu;
import com.epicentric.navigation.MenuItem;
import com.epicentric.navigation.MenuManager;
import com.epicentric.page.XMLPageImporter;
import com.epicentric.settings.XMLSettingsExporter;
import com.epicentric.site.Site;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;

/** Exports a site's sub-menu with navmove's exporter, removes it, and imports it back with navmove's importers. */
public class NavigationMoveTest {

    @Test
    public void exportedMenuIsImportedBack() throws Exception {
        UIDRegistry registry = UIDRegistry.getInstance();
        Site site = new Site("nm-site", "nm.example", "Nav site", "");
        Menu root = Menu.create("nm-root", "Root", null);
        site.setMenu(root);
        registry.registerUID(site);
        registry.registerUID(root);
        Menu products = Menu.create("nm-products", "Products", root.getUID());
        root.addMenuItem(products);
        registry.registerUID(products);
        for (String title : new String[] { "Phones", "Tablets" }) {
            MenuItem item = MenuItem.create("nm-" + title, title, "linktype_url", "http://localhost/" + title, products.getUID());
            products.addMenuItem(item);
            registry.registerUID(item);
        }

        XMLMasterExporter exporter = new XMLMasterExporter(DOMUtils.createDocument(), 1, 0, "gold", 2, site.getUID());
        exporter.add(new XMLNavItemExporter(exporter));
        exporter.add(new XMLSettingsExporter(exporter));
        exporter.exportObject(products);
        Node xml = exporter.getNode();
        exporter.getDocument().appendChild(xml);

        for (String uid : new String[] { "nm-Phones", "nm-Tablets", "nm-products" }) {
            MenuManager.getInstance().deleteObjectFromUID(uid);
        }
        root.removeMenuItem(products.getUID());

        MasterMenuImporter importer = new MasterMenuImporter(site.getUID());
        importer.add(new XMLPageImporter(importer));
        importer.add(new XMLSettingsImporter(importer));
        importer.add(new XMLNavigationImporter(importer));
        importer.importObject((Element) xml);

        Menu imported = (Menu) root.getMenuItemByID("nm-products");
        assertNotNull("menu back under the root", imported);
        assertEquals("Products", imported.getTitle());
        List<String> titles = new ArrayList<String>();
        for (Enumeration e = imported.getMenuItems(); e.hasMoreElements();) {
            MenuItem item = (MenuItem) e.nextElement();
            titles.add(item.getTitle() + " " + item.getLinkReference());
        }
        assertEquals("[Phones http://localhost/Phones, Tablets http://localhost/Tablets]", titles.toString());
        try {
            registry.getObjectFromUID("nm-Tablets");
        } catch (UIDException e) {
            fail("imported item not registered");
        }
    }
}
