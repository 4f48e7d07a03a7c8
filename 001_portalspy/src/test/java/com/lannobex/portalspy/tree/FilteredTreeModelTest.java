package com.lannobex.portalspy.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;

import org.junit.Before;
import org.junit.Test;

public class FilteredTreeModelTest {

    private TreeType root = new TreeType();
    private TreeType portal = new TreeType("Production", "portal");
    private TreeType sites = new TreeType("Sites", "folder");
    private TreeType news = new TreeType("News Site", "site");
    private TreeType home = new TreeType("home.jsp", "textfile");
    private TreeType shop = new TreeType("Shop Site", "site");
    private TreeType system = new TreeType("Admin Console", "site");
    private FilteredTreeModel model = new FilteredTreeModel(root);

    @Before
    public void buildTree() {
        root.add(portal);
        portal.add(sites);
        sites.add(news);
        news.add(home);
        sites.add(shop);
        sites.add(system);
        AssetInfo ai = new AssetInfo();
        ai.setSystem(true);
        system.setProperty("assetInfo", ai);
    }

    @Test
    public void filterShowsMatchesWithTheirPathAndContentsThenClears() {
        model.setFilter("NEWS");

        assertTrue(model.isFiltered());
        assertEquals("NEWS", model.getFilter());
        assertEquals(1, model.getChildCount(sites));
        assertSame(news, model.getChild(sites, 0));
        assertEquals(0, model.getIndexOfChild(sites, news));
        assertEquals(-1, model.getIndexOfChild(sites, shop));
        // the contents of a matching node stay visible
        assertEquals(1, model.getChildCount(news));

        model.setFilter("nothing like it");
        assertEquals(0, model.getChildCount(root));

        model.setFilter(null);
        assertFalse(model.isFiltered());
        assertEquals(3, model.getChildCount(sites));
        assertSame(shop, model.getChild(sites, 1));
    }

    @Test
    public void hideSystemHidesSystemAssets() {
        model.setHideSystem(true);
        assertEquals(2, model.getChildCount(sites));
        assertEquals(-1, model.getIndexOfChild(sites, system));

        // a system asset does not match a filter either
        model.setFilter("admin");
        assertEquals(0, model.getChildCount(root));

        model.setHideSystem(false);
        assertEquals(1, model.getChildCount(sites));
        assertSame(system, model.getChild(sites, 0));
    }
}
