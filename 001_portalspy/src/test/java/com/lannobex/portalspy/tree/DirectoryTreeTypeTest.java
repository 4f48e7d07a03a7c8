package com.lannobex.portalspy.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannobex.portalspy.car.LocalFileInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryTreeTypeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadListsSubdirectoriesFirstThenFilesAndLoadsSubdirectoriesOnDemand() throws Exception {
        File dir = tmp.newFolder("site");
        Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes("UTF-8"));
        File sub = new File(dir, "zz");
        sub.mkdir();
        Files.write(new File(sub, "b.txt").toPath(), "b".getBytes("UTF-8"));

        DirectoryTreeType dtt = new DirectoryTreeType(dir, "uid1", "My folder", "dir");
        assertFalse(dtt.isLoaded());
        assertFalse("an unloaded folder can be expanded", dtt.isLeaf());

        List<TreeType> children = dtt.load(false);
        assertTrue(dtt.isLoaded());
        assertEquals(2, children.size());

        DirectoryTreeType subType = (DirectoryTreeType) children.get(0);
        assertEquals("zz", subType.getLabel());
        assertEquals("uid1", subType.getProperty("uid"));
        assertFalse(subType.isLoaded());
        assertEquals(0, subType.getChildCount());

        TreeType file = children.get(1);
        assertEquals("a.txt", file.getLabel());
        LocalFileInfo fi = (LocalFileInfo) file.getProperty("fileInfo");
        assertEquals(new File(dir, "a.txt").getPath(), fi.getPath());

        // a recursive load fills the sub-directories too
        subType = (DirectoryTreeType) dtt.load(true).get(0);
        assertTrue(subType.isLoaded());
        assertEquals("b.txt", ((TreeType) subType.getChildAt(0)).getLabel());

        // unloading makes the next expansion load again
        dtt.unload();
        assertFalse(dtt.isLoaded());
    }
}
