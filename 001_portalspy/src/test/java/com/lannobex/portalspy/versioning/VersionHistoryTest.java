package com.lannobex.portalspy.versioning;

import com.lannobex.portalspy.TestHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.car.LocalFileInfo;
import com.lannobex.portalspy.diff.FileDiffNode;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.resource.DirResource;
import com.lannobex.portalspy.tree.TreeType;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saved text files are committed to the local SVN repository; their history lists the revisions, two
 * revisions are compared, and an old revision is restored through the history panel.
 */
public class VersionHistoryTest {

	@BeforeClass
	public static void home() throws Exception {
		TestHome.use();
	}

	@Test
	public void historyDiffAndRestore() throws Exception {
		VersionControlManager vcm = VersionControlManager.getInstance();
		assertTrue(vcm.getConfig().getRepoURL().startsWith("file://"));
		File dir = new File(System.getProperty("user.home"), "versioned");
		dir.mkdirs();
		Files.write(new File(dir, "page.jsp").toPath(), "one".getBytes("UTF-8"));
		DirResource dr = new DirResource("versioned", dir.getPath());
		dr.save();
		TreeType root = dr.open();
		TreeType page = (TreeType) root.getChildAt(0);

		save(page, "two", "one");
		save(page, "three", null);
		VersionHistoryInfo[] history = vcm.getHistory(page);
		assertEquals(3, history.length);
		assertTrue(history[0].getRevisionNumber() > history[2].getRevisionNumber());
		long first = history[2].getRevisionNumber();
		assertEquals("one", FileUtils.textFileToString(new HistoryDiffNode(page, first).getTempFile()));

		// compare the first revision with the head and restore it from the panel
		final HistoryDiffNode left = new HistoryDiffNode(page, first);
		final HistoryDiffNode right = new HistoryDiffNode(page);
		final int[] deltas = new int[1];
		final JComponent[] parts = new JComponent[4];
		SwingUtilities.invokeAndWait(() -> {
			try {
				new HistoryDiffPanel() {
					{
						setFileDiffNodes(left, right);
						deltas[0] = getCurrentRevision().getDeltas().size();
						filePanels[2].getEditor().setText(filePanels[0].getEditor().getText());
						saveInBackground(2);
						parts[0] = getFileBox(filePanels[0]);
						parts[1] = getFileBox(filePanels[2]);
						parts[2] = filePanels[0].getEditor();
						parts[3] = getSaveButton(filePanels[2]);
						doHistoryDiff(new FileDiffNode[] {new HistoryDiffNode(page, history[1].getRevisionNumber()), right}, history);
					}
				};
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(1, deltas[0]);
		assertEquals("one", ((LocalFileInfo) page.getProperty("fileInfo")).getContents());

		// choose another revision after the boxes' reload (JMeld adds file names to them); no SVN call of the
		// test's own while the panel's worker reads a revision (one client manager, not for two threads)
		awaitText((JTextArea) parts[2], "two");
		assertEquals(4, vcm.getHistory(page).length);
		SwingUtilities.invokeAndWait(() -> ((JComboBox) parts[0]).setSelectedIndex(0));
		awaitText((JTextArea) parts[2], "three");
		assertTrue(((JComboBox) parts[0]).getSelectedItem() instanceof VersionHistoryInfo);
		assertTrue(((JComboBox) parts[1]).getSelectedItem() instanceof VersionHistoryInfo);
		assertTrue("save button with its icon", parts[3].getPreferredSize().width >= 16);
	}

	@Test
	public void aFilesHistoryOutlastsTwentySavesOfAnother() throws Exception {
		File dir = new File(System.getProperty("user.home"), "busy");
		dir.mkdirs();
		Files.write(new File(dir, "kept.jsp").toPath(), "k1".getBytes("UTF-8"));
		Files.write(new File(dir, "busy.jsp").toPath(), "b".getBytes("UTF-8"));
		TreeType root = new DirResource("busy", dir.getPath()).open();
		TreeType busy = (TreeType) root.getChildAt(0);
		TreeType kept = (TreeType) root.getChildAt(1);
		assertEquals("kept.jsp", kept.getLabel());

		save(kept, "k2", "k1");
		for (int i = 0; i < 21; i++) {
			save(busy, "b" + i, i == 0 ? "b" : null);
		}
		assertEquals(2, VersionControlManager.getInstance().getHistory(kept).length);
	}

	private static void awaitText(JTextArea editor, String text) throws Exception {
		String[] shown = new String[1];
		for (int i = 0; i < 100 && !text.equals(shown[0]); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> shown[0] = editor.getText().trim());
		}
		assertEquals(text, shown[0]);
	}

	/** Saves as the code editor does: the file first, then the text for the history. */
	private static void save(TreeType tt, String text, String originalText) {
		((LocalFileInfo) tt.getProperty("fileInfo")).setContents(text);
		BusEvent event = new BusEvent(BusEvent.Type.TEXT_FILE_SET);
		event.setArg("treeType", tt);
		event.setArg("text", text);
		if (originalText != null) event.setArg("originalText", originalText);
		Bus.getInstance().sendEvent(event);
	}
}
