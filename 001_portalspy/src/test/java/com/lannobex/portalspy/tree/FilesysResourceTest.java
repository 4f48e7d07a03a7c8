package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.TestHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lannobex.portalspy.car.Car;
import com.lannobex.portalspy.car.LocalFileInfo;
import com.lannobex.portalspy.milalix.Events;
import com.lannobex.portalspy.resource.DirResource;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.resource.ResourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Local resources: a CAR archive and a folder opened from the resource library show as trees
 * in the Manage tree; their files are read, saved, renamed, created and deleted through the tree's file infos.
 */
public class FilesysResourceTest {

	@BeforeClass
	public static void home() throws Exception {
		TestHome.use();
	}

	@Test
	public void carArchive() throws Exception {
		File carFile = new File(System.getProperty("user.home"), "styles.car");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(carFile))) {
			put(zos, "component.xml", "<component component-id=\"s1\" component-type=\"Styles\" title=\"My Styles\"/>");
			put(zos, "css/main.css", "body { color: red }");
			put(zos, "css/old.css", "p {}");
		}
		Events.openArchive(carFile);
		PortalCARResource pcr = (PortalCARResource) ResourceManager.getInstance()
				.firstResourceByTitle("styles.car", PortalCARResource.class);
		ManageTree tree = new ManageTree();
		pcr.open();
		TreeType root = topNode(tree, "styles.car");
		assertEquals("car", root.getTypeKey());
		assertEquals("[component.xml, css]", labels(root));
		TreeType css = (TreeType) root.getChildAt(1);
		assertEquals("[main.css, old.css]", labels(css));

		LocalFileInfo main = (LocalFileInfo) ((TreeType) css.getChildAt(0)).getProperty("fileInfo");
		assertEquals("body { color: red }", main.getContents());
		main.setContents("body { color: blue }");
		main.renameTo("site.css");
		tree.setSelectionPath(new TreePath(((TreeType) css.getChildAt(1)).getPath()));
		tree.doDelete();
		pcr.close();

		try (ZipFile zf = new ZipFile(carFile)) {
			assertEquals("body { color: blue }", new String(readAll(zf, "css/site.css"), "UTF-8"));
			assertEquals(null, zf.getEntry("css/main.css"));
			assertEquals(null, zf.getEntry("css/old.css"));
		}
		assertEquals("My Styles", new Car(carFile).getTitle());
	}

	@Test
	public void localFolder() throws Exception {
		File dir = new File(System.getProperty("user.home"), "webapp");
		new File(dir, "WEB-INF").mkdirs();
		Files.write(new File(dir, "index.jsp").toPath(), "<html/>".getBytes("UTF-8"));
		Events.openDirectory(dir);
		DirResource dr = (DirResource) ResourceManager.getInstance().firstResourceByTitle("webapp", DirResource.class);
		ManageTree tree = new ManageTree();
		dr.open();
		TreeType root = topNode(tree, "webapp");
		assertEquals("[WEB-INF, index.jsp]", labels(root));
		TreeType webinf = (TreeType) root.getChildAt(0);

		// create a file in a sub-folder, edit it, delete the page
		tree.setSelectionPath(new TreePath(webinf.getPath()));
		tree.doCreate(false);
		File created = new File(dir, "WEB-INF/New File");
		assertTrue(created.isFile());
		TreeType page = (TreeType) root.getChildAt(1);
		LocalFileInfo fi = (LocalFileInfo) page.getProperty("fileInfo");
		fi.setContents("<html>hi</html>");
		assertEquals("<html>hi</html>", new String(Files.readAllBytes(new File(dir, "index.jsp").toPath()), "UTF-8"));
		tree.setSelectionPath(new TreePath(page.getPath()));
		tree.doDelete();
		assertFalse(new File(dir, "index.jsp").exists());
		dr.close();
	}

	/** Waits for the tree to take the resource-open event and returns its top node of that label. */
	private static TreeType topNode(ManageTree tree, String label) throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
		for (TreeType tt : tree.getTopNodes()) {
			if (label.equals(tt.getLabel())) {
				return tt;
			}
		}
		throw new AssertionError("no top node " + label);
	}

	private static String labels(TreeType node) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < node.getChildCount(); i++) {
			labels.add(((TreeType) node.getChildAt(i)).getLabel());
		}
		return labels.toString();
	}

	private static void put(ZipOutputStream zos, String name, String text) throws Exception {
		zos.putNextEntry(new ZipEntry(name));
		zos.write(text.getBytes("UTF-8"));
		zos.closeEntry();
	}

	private static byte[] readAll(ZipFile zf, String name) throws Exception {
		ZipEntry e = zf.getEntry(name);
		assertNotNull(name, e);
		return zf.getInputStream(e).readAllBytes();
	}
}
