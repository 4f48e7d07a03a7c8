package com.lannobex.portalspy.versioning;

import com.lannobex.portalspy.TestHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.car.LocalFileInfo;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.resource.DirResource;
import com.lannobex.portalspy.tree.TreeType;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 11: saved text files are committed to the local SVN repository; their history lists the revisions, two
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
		SwingUtilities.invokeAndWait(() -> {
			try {
				new HistoryDiffPanel() {
					{
						setFileDiffNodes(left, right);
						deltas[0] = getCurrentRevision().getDeltas().size();
						filePanels[2].getEditor().setText(filePanels[0].getEditor().getText());
						saveInBackground(2);
					}
				};
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(1, deltas[0]);
		assertEquals("one", ((LocalFileInfo) page.getProperty("fileInfo")).getContents());
		assertEquals(4, vcm.getHistory(page).length);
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
