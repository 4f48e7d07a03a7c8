package com.lannobex.portalspy.milalix;

import com.lannobex.portalspy.TestHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;
import org.milalix.framework.IndependentFrame;
import org.milalix.model.Context;

import com.lannobex.portalspy.browser.NetworkConfig;
import com.lannobex.portalspy.browser.PassthroughProxySelector;
import com.lannobex.portalspy.framework.DBManager;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.framework.LogUtils;
import com.lannobex.portalspy.framework.foldertargets.FolderTarget;
import com.lannobex.portalspy.framework.foldertargets.FolderTargetList;
import com.lannobex.portalspy.framework.objectlocker.ObjectLocker;
import com.lannobex.portalspy.ui.CodeEditor;
import com.lannobex.portalspy.versioning.VersionControlConfig;
import com.lannobex.portalspy.versioning.VersionControlManager;

public class PreferencesTest {

	private static Context ctx;

	@BeforeClass
	public static void home() throws Exception {
		TestHome.use();
		ctx = mainFrame();
	}

	/** The main window's context, with the widgets the preference screens' scripts read. */
	static Context mainFrame() throws Exception {
		Context[] c = new Context[1];
		SwingUtilities.invokeAndWait(() -> {
			JFrame window = new JFrame();
			IndependentFrame main = new IndependentFrame("preftest", null) {
				@Override
				public Window getFrame() {
					return window;
				}
			};
			Launcher.setMainFrame(main);
			c[0] = main.getActualContext();
		});
		return c[0];
	}

	private static void widget(String id, Component c) {
		ctx.setWidget(id, c);
	}

	private static JPanel cards() {
		JPanel p = new JPanel(new CardLayout());
		p.add(new JPanel(), "EDIT");
		p.add(new JPanel(), "VIEW");
		return p;
	}

	private static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> { });
		}
	}

	/** Waits for the save's worker: when it is done, the panel shows its VIEW card. */
	private static void saved(JPanel prefs) throws Exception {
		for (int i = 0; i < 30 && !prefs.getComponent(1).isVisible(); i++) {
			settle();
		}
	}

	@Test
	public void networkPreferencesChooseTheProxy() throws Exception {
		widget("netHostField", new JTextField("proxy.test"));
		widget("netPortField", new JTextField("3128"));
		widget("netNoneRadio", new JRadioButton());
		widget("netHttpRadio", new JRadioButton("", true));
		widget("netSocksRadio", new JRadioButton());
		widget("netUseSiteriseBrowser", new JRadioButton("", true));
		widget("netCheckForUpgrade", new JCheckBox("", false));
		widget("netSaveCredentials", new JCheckBox());
		JPanel prefs = cards();
		widget("networkPrefs", prefs);
		SwingUtilities.invokeAndWait(Events::saveNetworkConfig);
		saved(prefs);

		NetworkConfig nc = NetworkConfig.load();
		assertEquals(NetworkConfig.ProxyType.HTTP, nc.getProxyType());
		assertEquals(false, nc.isCheckForUpgrade());
		Proxy proxy = new PassthroughProxySelector().select(new URI("http://example.org/")).get(0);
		assertEquals(Proxy.Type.HTTP, proxy.type());
		assertEquals("proxy.test", ((InetSocketAddress) proxy.address()).getHostString());
		assertEquals(Proxy.NO_PROXY, new PassthroughProxySelector().select(new URI("http://localhost:8080/")).get(0));
	}

	@Test
	public void versionControlPreferencesAreStored() throws Exception {
		VersionControlConfig old = VersionControlManager.getInstance().getConfig();
		widget("vcsRepoURL", new JTextField(old.getRepoURL()));
		widget("vcsWorkingDir", new JTextField(old.getWorkingDir()));
		widget("vcsUsername", new JTextField("tester"));
		widget("vcsPassword", new JTextField("pw"));
		widget("vcsEnabled", new JCheckBox("", false));
		JPanel prefs = cards();
		widget("vcsPrefs", prefs);
		SwingUtilities.invokeAndWait(Events::saveVersionControlConfig);
		saved(prefs);

		VersionControlConfig vcc = VersionControlManager.getInstance().getConfig();
		assertEquals("tester", vcc.getUsername());
		assertEquals("pw", vcc.getPassword());
		assertEquals(false, vcc.isEnabled());
		assertEquals(vcc, DBManager.getInstance().retrieveObject("vccKey"));
	}

	@Test
	public void logLevelFolderTargetsAndCodeTheme() throws Exception {
		LogUtils.setLogLevelName("WARNING");
		assertEquals(Level.WARN, Logger.getLogger("com.lannobex").getLevel());
		assertEquals(LogUtils.LogLevel.WARNING, LogUtils.getLogLevel());
		LogUtils.setLogLevelName("INFO");

		File dir = Files.createTempDirectory("target").toFile();
		FolderTarget ft = new FolderTarget(dir, "Drop here");
		FolderTargetList.add(ft);
		assertTrue(FolderTargetList.getList().contains(ft));
		assertTrue(ObjectLocker.listLockerItems("FOLDER_TARGET").stream().anyMatch(li -> "Drop here".equals(((FolderTarget) li.getObject()).getDisplayName())));
		FolderTargetList.remove(ft);
		assertTrue(ObjectLocker.listLockerItems("FOLDER_TARGET").stream().noneMatch(li -> "Drop here".equals(((FolderTarget) li.getObject()).getDisplayName())));

		CodeEditor[] editors = new CodeEditor[2];
		SwingUtilities.invokeAndWait(() -> {
			editors[0] = new CodeEditor();
			editors[1] = new CodeEditor();
			editors[0].setDarkTheme(!editors[0].isDarkTheme());
		});
		settle();
		boolean dark = editors[0].isDarkTheme();
		assertEquals(dark, editors[1].isDarkTheme());
		assertEquals(dark, DBManager.getInstance().retrieveObject("siterise.useDarkCodeTheme"));
	}
}
