package com.lannobex.portalspy.ant;

import com.lannobex.portalspy.TestHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.swing.JTextPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.fife.rsta.ac.xml.tree.XmlTreeNode;
import org.junit.BeforeClass;
import org.junit.Test;
import org.milalix.model.Context;

import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.milalix.Events;
import com.lannobex.portalspy.milalix.Navigation;
import com.lannobex.portalspy.tree.ManageTree;
import com.lannobex.portalspy.tree.TreeType;
import com.lannobex.portalspy.ui.CodeEditor;
import com.lannobex.portalspy.ui.ManageTabPane;
import com.lannobex.portalspy.ui.MessagePane;

public class AntOutlineTreeTest {

	@BeforeClass
	public static void home() throws Exception {
		TestHome.use();
	}

	/** A bundled install keeps ant.zip in lib/pkg beside the jars: DirUtils unpacks it when it loads. */
	private static void unpackBundledAnt() throws Exception {
		File lib = Files.createTempDirectory("siterise-lib").toFile();
		new File(lib, "pkg").mkdir();
		Files.copy(new File("target/lib/pkg/ant.zip").toPath(), new File(lib, "pkg/ant.zip").toPath());
		File logging = new File(lib, "commons-logging.jar");
		Files.copy(new File(Log.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath(), logging.toPath());
		URL[] cp = { logging.toURI().toURL(), location(DirUtils.class), location(org.apache.commons.io.FileUtils.class),
				location(com.lannobex.portalspy.adapter.shared.static015.FileUtils.class) };
		// in a home of its own: DirUtils also empties the home's temp folder, where this JVM's database lives
		String home = System.getProperty("user.home");
		File bundledHome = Files.createTempDirectory("siterise-bundled").toFile();
		System.setProperty(DirUtils.BUNDLED_LAUNCH_PROP, "true");
		System.setProperty("user.home", bundledHome.getPath());
		try (URLClassLoader bundled = new URLClassLoader(cp, ClassLoader.getPlatformClassLoader())) {
			Class.forName(DirUtils.class.getName(), true, bundled);
		} finally {
			System.clearProperty(DirUtils.BUNDLED_LAUNCH_PROP);
			System.setProperty("user.home", home);
		}
		File ant = new File(bundledHome, ".siterise/ant");
		assertTrue(new File(ant, "bin/ant").canExecute());
		org.apache.commons.io.FileUtils.copyDirectory(ant, DirUtils.getAntDir());
		DirUtils.getAntExecutable().setExecutable(true);
	}

	private static URL location(Class<?> c) {
		return c.getProtectionDomain().getCodeSource().getLocation();
	}

	/** A build.xml of a directory resource opens in the Manage view as an Ant file, its targets in the Structure tab. */
	@Test
	public void runsTargetIntoAntTab() throws Exception {
		unpackBundledAnt();
		System.setProperty("nosplash", "true");
		Launcher.main(new String[0]);

		File dir = Files.createTempDirectory("antproject").toFile();
		File build = new File(dir, "build.xml");
		Files.write(build.toPath(), ("<project name=\"p\" default=\"hello\">\n"
				+ "  <target name=\"hello\"><echo message=\"hello from ${ant.project.name}\"/></target>\n"
				+ "</project>\n").getBytes("UTF-8"));
		Context ctx = Launcher.getMainFrame().getActualContext();
		SwingUtilities.invokeAndWait(() -> Navigation.show(Constants.Mode.MANAGE));
		Events.openDirectory(dir);
		ManageTree manageTree = (ManageTree) ctx.getWidget("manageTree");
		TreeType buildNode = null;
		for (int i = 0; i < 100 && buildNode == null; i++) {
			Thread.sleep(100);
			for (TreeType top : manageTree.getTopNodes()) {
				if (dir.getName().equals(top.getLabel()) && top.getChildCount() > 0) {
					buildNode = (TreeType) top.getChildAt(0);
				}
			}
		}
		assertTrue("no build.xml in the Manage tree", buildNode != null);
		assertEquals("ant", buildNode.getTypeKey());
		TreePath buildPath = new TreePath(buildNode.getPath());
		SwingUtilities.invokeAndWait(() -> manageTree.setSelectionPath(buildPath));

		AntOutlineTree tree = descendant((Container) ctx.getWidget("manageStructure"), AntOutlineTree.class);
		ManageTabPane tabs = (ManageTabPane) ctx.getWidget("manageTabs");
		// the outline appears once the file is read and the XML parser has run
		XmlTreeNode found = null;
		for (int i = 0; i < 100 && found == null; i++) {
			Thread.sleep(100);
			found = targetNode(tree.getModel().getRoot());
		}
		assertTrue("no outline", found != null);
		assertEquals(CodeEditor.Type.ANT, ((CodeEditor) tabs.getTextComponent()).getType());
		XmlTreeNode target = found;
		SwingUtilities.invokeAndWait(() -> {
			tree.setSelectionPath(new TreePath(target.getPath()));
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 2, false));
		});
		MessagePane logs = (MessagePane) ctx.getWidget("messagetabs");
		String out = "";
		for (int i = 0; i < 300 && !out.contains("BUILD"); i++) {
			Thread.sleep(100);
			out = antTabText(logs);
		}
		assertTrue(out, out.contains("hello from p"));
		assertTrue(out, out.contains("BUILD SUCCESSFUL"));
	}

	private static <T> T descendant(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			T found = child instanceof Container ? descendant((Container) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static XmlTreeNode targetNode(Object node) {
		if (node instanceof XmlTreeNode) {
			XmlTreeNode n = (XmlTreeNode) node;
			if (n.getChildCount() == 0 && n.getParent() != null) {
				return n;
			}
			for (int i = 0; i < n.getChildCount(); i++) {
				XmlTreeNode t = targetNode(n.getChildAt(i));
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private static String antTabText(MessagePane logs) throws Exception {
		String[] text = { "" };
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < logs.getTabCount(); i++) {
				if ("ant".equals(logs.getTitleAt(i))) {
					text[0] = ((JTextPane) ((JScrollPane) logs.getComponentAt(i)).getViewport().getView()).getText();
				}
			}
		});
		return text[0];
	}
}
