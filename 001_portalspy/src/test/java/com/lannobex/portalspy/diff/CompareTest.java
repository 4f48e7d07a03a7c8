package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.TestHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannobex.portalspy.car.LocalFileInfo;
import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.tree.ManageTree;
import com.lannobex.portalspy.tree.TreeType;
import com.lannobex.portalspy.ui.ProgressReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.jmeld.diff.JMRevision;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two CAR archives compared folder by folder (added, removed, changed files), a changed file shown
 * side by side in JMeld, and a file copied from the left archive to the right one.
 */
public class CompareTest {

	@BeforeClass
	public static void home() throws Exception {
		TestHome.use();
	}

	@Test
	public void compareFoldersAndFiles() throws Exception {
		ManageTree tree = new ManageTree();
		TreeType left = openCar(tree, "left.car", "a.css", "a {}\nb {}\nc {}", "same.css", "s", "gone.css", "g");
		TreeType right = openCar(tree, "right.car", "a.css", "a {}\nB {}\nc {}", "same.css", "s", "new.css", "n");

		DiffTreeTableModel model = new DiffTreeTableModel(left, right, new NoProgress(), tree);
		DiffTreeTableNode css = (DiffTreeTableNode) model.getChild(model.getRoot(), 0);
		Map<String, DiffTreeTableModel.ResultType> results = new TreeMap<String, DiffTreeTableModel.ResultType>();
		for (int i = 0; i < model.getChildCount(css); i++) {
			DiffTreeTableNode n = (DiffTreeTableNode) model.getChild(css, i);
			results.put(n.getPath(), n.getDiffResult());
		}
		assertEquals("{/css/a.css=DIFFTEXT, /css/gone.css=LEFTTEXT, /css/new.css=RIGHTTEXT}", results.toString());

		// the changed file side by side: one changed line
		DiffTreeTableNode changed = (DiffTreeTableNode) model.getChild(css, 0);
		final JMRevision[] revision = new JMRevision[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				FileDiffPanel panel = new FileDiffPanel() {
					{
						setFileDiffNodes(new FileDiffNode((TreeType) changed.getLeftObject()),
								new FileDiffNode((TreeType) changed.getRightObject()));
						revision[0] = getCurrentRevision();
					}
				};
			} catch (DiffException e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(1, revision[0].getDeltas().size());
		assertEquals(1, revision[0].getDeltas().get(0).getOriginal().getSize());

		// copy the changed file left to right
		DiffTree diffTree = new DiffTree(model, Constants.Mode.MANAGE);
		diffTree.setProgressBar(new JProgressBar());
		Field selection = DiffTree.class.getDeclaredField("selection");
		selection.setAccessible(true);
		selection.set(diffTree, changed);
		assertTrue(diffTree.validateLRCopy());
		diffTree.doLRCopy();
		LocalFileInfo target = (LocalFileInfo) ((TreeType) changed.getRightObject()).getProperty("fileInfo");
		for (int i = 0; i < 100 && !"a {}\nb {}\nc {}".equals(target.getContents()); i++) {
			Thread.sleep(50);
		}
		assertEquals("a {}\nb {}\nc {}", target.getContents());
	}

	@Test
	public void refreshShowsEachFilesNewResult() throws Exception {
		ManageTree tree = new ManageTree();
		TreeType left = openCar(tree, "left2.car", "a.css", "a", "gone.css", "g");
		TreeType right = openCar(tree, "right2.car", "a.css", "A");
		DiffTreeTableModel model = new DiffTreeTableModel(left, right, new NoProgress(), tree);
		DiffTreeTableNode css = (DiffTreeTableNode) model.getChild(model.getRoot(), 0);
		DiffTreeTableNode a = (DiffTreeTableNode) model.getChild(css, 0);
		assertEquals(DiffTreeTableModel.ResultType.DIFFTEXT, a.getDiffResult());

		// the right file saved with the left's text, then the refresh that follows a save
		((LocalFileInfo) ((TreeType) a.getRightObject()).getProperty("fileInfo")).setContents("a");
		model.refresh();
		assertEquals("FOLDER FOLDER SAME LEFTTEXT", ((DiffTreeTableNode) model.getRoot()).getDiffResult() + " "
				+ css.getDiffResult() + " " + a.getDiffResult() + " " + ((DiffTreeTableNode) model.getChild(css, 1)).getDiffResult());
	}

	@Test(expected = RuntimeException.class)
	public void aSaveThatCannotReadTheEditedTextFails() throws Exception {
		TreeType car = openCar(new ManageTree(), "unsaved.car", "a.css", "a");
		FileDiffNode node = new FileDiffNode((TreeType) car.getChildAt(1).getChildAt(0));
		node.getTempFile().delete();
		node.save();
	}

	private static TreeType openCar(ManageTree tree, String name, String... files) throws Exception {
		File carFile = new File(System.getProperty("user.home"), name);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(carFile))) {
			zos.putNextEntry(new ZipEntry("component.xml"));
			zos.write("<component component-id=\"c1\" component-type=\"Styles\" title=\"Styles\"/>".getBytes("UTF-8"));
			for (int i = 0; i < files.length; i += 2) {
				zos.putNextEntry(new ZipEntry("css/" + files[i]));
				zos.write(files[i + 1].getBytes("UTF-8"));
			}
		}
		PortalCARResource pcr = new PortalCARResource(name, carFile.getPath());
		pcr.save();
		pcr.open();
		SwingUtilities.invokeAndWait(() -> { });
		for (TreeType tt : tree.getTopNodes()) {
			if (name.equals(tt.getLabel())) {
				return tt;
			}
		}
		throw new AssertionError(name + " not in the tree");
	}

	private static class NoProgress implements ProgressReceiver {
		public void setTotalPhases(int totalPhases) { }
		public void setMaxValueForPhase(int maxValueForPhase) { }
		public void beginNextPhase() { }
		public void update(int value) { }
		public void completeAllProgress() { }
	}
}
