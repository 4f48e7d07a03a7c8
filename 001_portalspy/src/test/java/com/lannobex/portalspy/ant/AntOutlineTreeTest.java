package com.lannobex.portalspy.ant;

import com.lannobex.portalspy.TestHome;

import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.fife.rsta.ac.xml.tree.XmlTreeNode;
import org.junit.BeforeClass;
import org.junit.Test;
import org.milalix.framework.IndependentFrame;

import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.ui.CodeEditor;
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
		Files.copy(new File("target/pkg/ant.zip").toPath(), new File(lib, "pkg/ant.zip").toPath());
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

	@Test
	public void runsTargetIntoAntTab() throws Exception {
		unpackBundledAnt();

		File dir = Files.createTempDirectory("antproject").toFile();
		File build = new File(dir, "build.xml");
		Files.write(build.toPath(), ("<project name=\"p\" default=\"hello\">\n"
				+ "  <target name=\"hello\"><echo message=\"hello from ${ant.project.name}\"/></target>\n"
				+ "</project>\n").getBytes("UTF-8"));

		MessagePane[] logs = new MessagePane[1];
		AntOutlineTree[] tree = new AntOutlineTree[1];
		SwingUtilities.invokeAndWait(() -> {
			JFrame window = new JFrame();
			IndependentFrame main = new IndependentFrame("anttest", null) {
				@Override
				public Window getFrame() {
					return window;
				}
			};
			logs[0] = new MessagePane();
			main.getActualContext().setWidget("messagetabs", logs[0]);
			Launcher.setMainFrame(main);
			tree[0] = new AntOutlineTree();
			CodeEditor editor = new CodeEditor();
			editor.setSyntaxEditingStyle("text/ant");
			editor.setText(new String(readAll(build)));
			editor.setPath(build.getPath());
			tree[0].listenTo(editor);
			window.add(editor);
			window.pack();
			window.setVisible(true);
		});
		// the outline appears once the XML parser has run
		XmlTreeNode found = null;
		for (int i = 0; i < 100 && found == null; i++) {
			Thread.sleep(100);
			found = targetNode(tree[0].getModel().getRoot());
		}
		assertTrue("no outline", found != null);
		XmlTreeNode target = found;
		SwingUtilities.invokeAndWait(() -> {
			tree[0].setSelectionPath(new TreePath(target.getPath()));
			tree[0].dispatchEvent(new MouseEvent(tree[0], MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 2, false));
		});
		String out = "";
		for (int i = 0; i < 300 && !out.contains("BUILD"); i++) {
			Thread.sleep(100);
			out = antTabText(logs[0]);
		}
		assertTrue(out, out.contains("hello from p"));
		assertTrue(out, out.contains("BUILD SUCCESSFUL"));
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

	private static byte[] readAll(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
