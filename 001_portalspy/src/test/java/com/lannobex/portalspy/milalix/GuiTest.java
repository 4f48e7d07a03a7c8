package com.lannobex.portalspy.milalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.PortletInfo;
import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.framework.foldertargets.FolderTarget;
import com.lannobex.portalspy.resource.DirResource;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.tree.BaseTree;
import com.lannobex.portalspy.tree.FilteredTreeModel;
import com.lannobex.portalspy.tree.TreeType;
import com.lannobex.portalspy.xfer.TransferSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.milalix.MilaLix;
import org.milalix.model.Context;

/**
 * Starts the client through Launcher.main (user.home in a temporary folder, no
 * licence installed) and checks the GUI XML against what the Java code looks up.
 */
public class GuiTest {

    /** widget ids the Java code looks up in the main frame, with the type it casts to */
    private static final Map<String, String> MAIN_IDS = new LinkedHashMap<>();

    private static final List<String> ERRORS = new ArrayList<>();

    static {
        String[][] ids = {
            {"consoleMenu", "javax.swing.JMenu"}, {"cardPanelMain", "javax.swing.JPanel"},
            {"logsplit", "javax.swing.JSplitPane"}, {"startsplit", "javax.swing.JSplitPane"},
            {"gutter", "javax.swing.Box"}, {"START", "com.lannobex.portalspy.ui.SimpleInternalFrame"},
            {"MESSAGE", "com.lannobex.portalspy.ui.SimpleInternalFrame"}, {"messagetabs", "com.lannobex.portalspy.ui.MessagePane"},
            {"regWizTypeCard", "javax.swing.JPanel"}, {"regWizTabs", "javax.swing.JTabbedPane"},
            {"regWizTypeWEM", "javax.swing.JRadioButton"},
            {"jspSearch", "javax.swing.JToggleButton"}, {"jspRefresh", "javax.swing.JButton"},
            {"manageUpdate", "javax.swing.JButton"}, {"toggleTheme", "javax.swing.JButton"},
            {"portletInfo", "javax.swing.JTabbedPane"}, {"manageCard", "javax.swing.JPanel"},
            {"filesysTitle", "com.lannobex.portalspy.ui.TitledSeparator"},
            {"imageNameLabel", "javax.swing.JLabel"}, {"imageDisplayLabel", "javax.swing.JLabel"},
            {"instanceResourceTabs", "javax.swing.JTabbedPane"}, {"instanceResourceDetails", "javax.swing.JPanel"},
            {"resourceEditButton", "javax.swing.JButton"}, {"resourceRemoveButton", "javax.swing.JButton"},
            {"restartProgBar", "javax.swing.JProgressBar"}, {"restartButton", "javax.swing.JButton"},
            {"restartStopButton", "javax.swing.JButton"}, {"restartEditButton", "javax.swing.JButton"},
            {"restartClearButton", "javax.swing.JButton"}, {"restartStatus", "org.milalix.widget.FadeLabel"},
            {"netHostField", "javax.swing.JTextField"}, {"netPortField", "javax.swing.JTextField"},
            {"netNoneRadio", "javax.swing.JRadioButton"}, {"netHttpRadio", "javax.swing.JRadioButton"},
            {"netSocksRadio", "javax.swing.JRadioButton"}, {"netUseSiteriseBrowser", "javax.swing.JRadioButton"},
            {"netCheckForUpgrade", "javax.swing.JCheckBox"}, {"netSaveCredentials", "javax.swing.JCheckBox"},
            {"networkPrefs", "javax.swing.JPanel"}, {"vcsRepoURL", "javax.swing.JTextField"},
            {"vcsWorkingDir", "javax.swing.JTextField"}, {"vcsUsername", "javax.swing.JTextField"},
            {"vcsPassword", "javax.swing.JTextField"}, {"vcsEnabled", "javax.swing.JCheckBox"},
            {"vcsPrefs", "javax.swing.JPanel"}, {"MANAGE_TOOLBAR", "javax.swing.JToolBar"}, {"diagMethod", "javax.swing.JTextField"},
        };
        for (String[] id : ids) {
            MAIN_IDS.put(id[0], id[1]);
        }
        for (String p : new String[] {"rc", "rec", "wemTC", "wem"}) {
            MAIN_IDS.put(p + "ConnectBtn", "javax.swing.JButton");
            MAIN_IDS.put(p + "DisconnectBtn", "javax.swing.JButton");
            MAIN_IDS.put(p + "CancelBtn", "javax.swing.JButton");
            MAIN_IDS.put(p + "Status", "org.milalix.widget.FadeLabel");
        }
    }

    @BeforeClass
    public static void launch() throws Exception {
        File home = Files.createTempDirectory("siterise-home").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("nosplash", "true");
        AppenderSkeleton errors = new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                // expected at start: no Synthetica look and feel, no licence certificate (sutro.cer)
                String msg = e.getLoggerName() + ": " + e.getRenderedMessage();
                if ((e.getLevel().isGreaterOrEqual(Level.ERROR) || e.getThrowableInformation() != null)
                        && !msg.contains("LicenseStore") && !msg.contains("synthetica")) {
                    ERRORS.add(msg);
                }
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        };
        // on the project's loggers: the log4j configuration replaces the root logger's appenders
        Logger.getLogger("com.lannobex").addAppender(errors);
        Logger.getLogger("org.milalix").addAppender(errors);
        Launcher.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> { });
    }

    @AfterClass
    public static void nothingFailed() throws Exception {
        // the JavaFX thread may still be building the browser's web view: the VM must not exit under WebKit
        CountDownLatch fxIdle = new CountDownLatch(1);
        Platform.runLater(fxIdle::countDown);
        fxIdle.await(60, TimeUnit.SECONDS);
        assertTrue("errors logged: " + ERRORS, ERRORS.isEmpty());
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static String visibleCard(Container cards) {
        for (Component c : cards.getComponents()) {
            if (c.isVisible()) {
                return c.getName();
            }
        }
        return null;
    }

    @Test
    public void mainWindowHasEveryWidgetTheCodeLooksUp() throws Exception {
        assertNotNull("main frame", Launcher.getMainFrame());
        assertTrue(Launcher.getMainFrame().getFrame().isVisible());
        assertNotNull("browser frame", Launcher.getBrowserFrame());
        Context ctx = Launcher.getMainFrame().getActualContext();
        for (Map.Entry<String, String> e : MAIN_IDS.entrySet()) {
            Object widget = ctx.getWidget(e.getKey());
            assertNotNull(e.getKey(), widget);
            assertTrue(e.getKey() + " is " + widget.getClass(), Class.forName(e.getValue()).isInstance(widget));
        }
        Context browser = Launcher.getBrowserFrame().getActualContext();
        assertTrue(browser.getWidget("browserframe") instanceof javax.swing.JFrame);
        assertTrue(browser.getWidget("browserComponent") instanceof com.lannobex.portalspy.browser.Browser);
        assertTrue("manage cards", ((Container) ctx.getWidget("manageCard")).getComponentCount() == 8);
    }

    @Test
    public void withoutLicenceTheNoLicenseDialogShowsAndCloseGoesOn() throws Exception {
        assertNotNull("nolicense dialog", MilaLix.getFrame("nolicense"));
        Context ctx = MilaLix.getFrame("nolicense").getActualContext();
        assertTrue(MilaLix.getFrame("nolicense").getFrame().isVisible());
        assertTrue(ctx.getWidget("licenseChooser") instanceof com.lannobex.portalspy.ui.FileSelector);
        onEdt(() -> ((javax.swing.JButton) ctx.getWidget("licenseClose")).doClick());
        assertFalse(MilaLix.getFrame("nolicense").getFrame().isDisplayable());
        assertTrue(Launcher.getMainFrame().getFrame().isVisible());
    }

    @Test
    public void everyModeShowsItsCard() throws Exception {
        Container cards = (Container) Launcher.getMainFrame().getActualContext().getWidget("cardPanelMain");
        for (Constants.Mode mode : Constants.Mode.values()) {
            if (mode == Constants.Mode.ALL) {
                continue;
            }
            onEdt(() -> Navigation.show(mode));
            assertEquals(mode, Navigation.getCurrentMode());
            String[] card = new String[1];
            onEdt(() -> card[0] = visibleCard(cards));
            assertEquals(mode.name(), card[0]);
        }
        onEdt(() -> Navigation.show(Constants.Mode.WELCOME));
    }

    @Test
    public void wizardVetoesNextWithoutAType() throws Exception {
        Context ctx = Launcher.getMainFrame().getActualContext();
        javax.swing.JTabbedPane tabs = (javax.swing.JTabbedPane) ctx.getWidget("regWizTabs");
        onEdt(() -> Launcher.executeCommand("showWizard()"));
        onEdt(() -> tabs.setSelectedIndex(1));
        assertEquals(0, tabs.getSelectedIndex());
        onEdt(() -> ((javax.swing.JRadioButton) ctx.getWidget("regWizTypeDir")).setSelected(true));
        onEdt(() -> tabs.setSelectedIndex(1));
        assertEquals(1, tabs.getSelectedIndex());
        onEdt(() -> tabs.setSelectedIndex(2));
        assertEquals("a directory is required", 1, tabs.getSelectedIndex());
        onEdt(() -> Navigation.show(Constants.Mode.WELCOME));
    }

    @Test
    public void memoryTableFollowsThePings() throws Exception {
        // as for a WEM resource: the memory node is selected before the first ping, then the monitor pings
        com.lannobex.portalspy.event.BusEvent select = new com.lannobex.portalspy.event.BusEvent(com.lannobex.portalspy.event.BusEvent.Type.METRICS_SELECT);
        select.setArg("memoryMetrics", true);
        select.setArg("serverID", "wem-server");
        onEdt(() -> Navigation.show(Constants.Mode.METRICS));
        onEdt(() -> com.lannobex.portalspy.event.Bus.getInstance().sendEvent(select));
        for (int i = 0; i < 20; i++) {
            com.lannobex.portalspy.event.Bus.getInstance().sendEvent(com.lannobex.portalspy.event.BusEvent.Type.PING, "pingResponse",
                new com.lannobex.portalspy.browser.PingResponse(new java.io.StringReader("<pingresponse adapterver=\"91.22\" usedmem=\"" + (1000 + i)
                    + "\" totalmem=\"4000\" maxmem=\"6333399040\" clusterid=\"wem-server\" serverid=\"wem-server\"/>")));
            Thread.sleep(50);
        }
        javax.swing.JTable table = (javax.swing.JTable) Launcher.getMainFrame().getActualContext().getWidget("metricsTable");
        Object[] last = new Object[3];
        for (int i = 0; i < 100 && !Long.valueOf(1019).equals(last[0]); i++) {
            Thread.sleep(100);
            onEdt(() -> {
                last[2] = table.getRowCount();
                last[0] = table.getRowCount() == 0 ? null : table.getValueAt(table.getRowCount() - 1, 1);
                last[1] = table.getRowCount() == 0 ? null : table.getValueAt(table.getRowCount() - 1, 3);
            });
        }
        assertEquals("the newest point", 1019L, last[0]);
        assertEquals("16 points kept", 16, last[2]);
        assertEquals(6333399040L, last[1]);
        onEdt(() -> Navigation.show(Constants.Mode.WELCOME));
    }

    @Test
    public void metricsSettingsSaveTheValueBeingTyped() throws Exception {
        com.lannobex.portalspy.metrics.MetricsViewerFX viewer = (com.lannobex.portalspy.metrics.MetricsViewerFX) Launcher.getMainFrame().getActualContext().getWidget("metricsViewer");
        viewer.getModels().put("cluster17", new com.lannobex.portalspy.metrics.MetricsModel("cluster17",
            "<metrics metricsEnabled=\"true\" reportInterval=\"60\" persistenceInterval=\"5\" persistenceThreshold=\"100\"/>"));
        onEdt(() -> Launcher.executeCommand("showMetricsSettings(\"cluster17\")"));
        onEdt(() -> Launcher.executeCommand("openDialog(\"metricssettings\", \"loadMetricsSettings()\")"));
        javax.swing.JSpinner threshold = (javax.swing.JSpinner) MilaLix.getFrame("metricssettings").getActualContext().getWidget("metricsThreshold");
        onEdt(() -> ((javax.swing.JSpinner.DefaultEditor) threshold.getEditor()).getTextField().setText("7"));
        onEdt(() -> ((javax.swing.JButton) MilaLix.getFrame("metricssettings").getActualContext().getWidget("metricsSave")).doClick());
        assertEquals(7, ((Number) threshold.getValue()).intValue());
    }

    @Test
    public void messagesLevelBoxSetsTheSelectedTabsLevel() throws Exception {
        javax.swing.JComboBox<?> box = (javax.swing.JComboBox<?>) Launcher.getMainFrame().getActualContext().getWidget("logLevel");
        assertEquals(com.lannobex.portalspy.framework.LogUtils.getLogLevel(), box.getSelectedItem());
        onEdt(() -> box.setSelectedItem(com.lannobex.portalspy.framework.LogUtils.LogLevel.WARNING));
        assertEquals(com.lannobex.portalspy.framework.LogUtils.LogLevel.WARNING, com.lannobex.portalspy.framework.LogUtils.getLogLevel());
        onEdt(() -> box.setSelectedItem(com.lannobex.portalspy.framework.LogUtils.LogLevel.INFO));
        // the ant tab is no resource: showing it asks no level
        int errors = ERRORS.size();
        com.lannobex.portalspy.ui.MessagePane tabs = (com.lannobex.portalspy.ui.MessagePane) Launcher.getMainFrame().getActualContext().getWidget("messagetabs");
        onEdt(() -> tabs.getAntTabStream());
        onEdt(() -> tabs.setSelectedIndex(0));
        assertEquals(ERRORS.toString(), errors, ERRORS.size());
    }

    @Test
    public void exportAndImportDefinitionsByATypedFileName() throws Exception {
        File dir = Files.createTempDirectory("defs").toFile();
        typeFileName("exportdefs", "exportChooser", "exportOK", dir);
        assertTrue(new File(dir, "typed.zip").isFile());
        typeFileName("importdefs", "importChooser", "importOK", dir);
        assertFalse(MilaLix.getFrame("importdefs").getFrame().isDisplayable());
    }

    /** opens a definitions dialog as the File menu does, types typed.zip in its chooser and presses Enter */
    private static void typeFileName(String dialog, String chooserId, String okId, File dir) throws Exception {
        onEdt(() -> Launcher.executeCommand("openDialog(\"" + dialog + "\", \"frame.getFrame().getRootPane().setDefaultButton(" + okId + ")\")"));
        javax.swing.JFileChooser chooser = (javax.swing.JFileChooser) MilaLix.getFrame(dialog).getActualContext().getWidget(chooserId);
        javax.swing.JTextField name = (javax.swing.JTextField) org.milalix.util.SwiXUtil.searchChild(javax.swing.JTextField.class, chooser);
        onEdt(() -> {
            chooser.setCurrentDirectory(dir);
            name.setText("typed.zip");
            // Enter in the name field
            name.dispatchEvent(new java.awt.event.KeyEvent(name, java.awt.event.KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                java.awt.event.KeyEvent.VK_ENTER, '\n'));
        });
    }

    @Test
    public void networkPreferencesShowTheSavedValues() throws Exception {
        Context ctx = Launcher.getMainFrame().getActualContext();
        onEdt(() -> Launcher.executeCommand("showPrefs()"));
        onEdt(() -> Launcher.executeCommand("editNetwork()"));
        onEdt(() -> {
            ((javax.swing.JRadioButton) ctx.getWidget("netNoneRadio")).setSelected(true);
            ((javax.swing.JTextField) ctx.getWidget("netHostField")).setText("proxy.example");
        });
        onEdt(() -> Launcher.executeCommand("saveNetwork()"));
        // the save's worker sets what the view shows
        java.util.function.Supplier<String> shown = () -> ((com.lannobex.portalspy.browser.NetworkConfig) ctx.getData("netConfig")).getHost();
        for (int i = 0; i < 100 && !"proxy.example".equals(shown.get()); i++) {
            Thread.sleep(100);
        }
        assertEquals("proxy.example", shown.get());
        onEdt(() -> Navigation.show(Constants.Mode.WELCOME));
    }

    @Test
    public void everyDialogOpens() throws Exception {
        String[][] dialogs = {
            {"about", "aboutText.setText(Launcher.getAboutText())", "aboutText"},
            {"feedback", null, "feedbackText"}, {"bugreport", null, "bugSummary"},
            {"importdefs", null, "importChooser"}, {"exportdefs", null, "exportChooser"},
            {"metricssettings", null, "metricsInterval"}, {"connection", null, "connName"},
        };
        for (String[] d : dialogs) {
            String cmd = "openDialog(\"" + d[0] + "\"" + (d[1] == null ? "" : ", \"" + d[1] + "\"") + ")";
            int[] ret = new int[1];
            onEdt(() -> ret[0] = Launcher.executeCommand(cmd));
            assertEquals(d[0], 0, ret[0]);
            assertTrue(d[0], MilaLix.getFrame(d[0]).getFrame().isVisible());
            assertNotNull(d[0], MilaLix.getFrame(d[0]).getActualContext().getWidget(d[2]));
            onEdt(() -> MilaLix.getFrame(d[0]).getFrame().dispose());
        }
        String about = ((javax.swing.JEditorPane) MilaLix.getFrame("about").getActualContext().getWidget("aboutText")).getText();
        assertTrue(about.contains("Siterise"));
        // inserted into the main frame's engine by the dialog
        com.lannobex.portalspy.ui.ModalProgressDialog[] progress = new com.lannobex.portalspy.ui.ModalProgressDialog[1];
        onEdt(() -> progress[0] = new com.lannobex.portalspy.ui.ModalProgressDialog("Working"));
        assertNotNull(progress[0].getProgBar());
        assertEquals("Working", progress[0].getMessage());
    }

    @Test
    public void assetDetailsShowTitleUIDAndPortletProperties() throws Exception {
        Context ctx = Launcher.getMainFrame().getActualContext();
        AssetInfo clock = new AssetInfo();
        clock.setUID("portlet-clock");
        clock.setTitle("Clock");
        clock.setType("Portlet");
        clock.setPortletInfo(new PortletInfo());
        clock.getPortletInfo().getProperties().setProperty("zone", "UTC");
        clock.getPortletInfo().getProperties().setProperty("format", "24h");
        clock.getPortletInfo().getProperties().setProperty("seconds", "shown");
        Events.showPortalAsset(null, clock);
        onEdt(() -> { });
        Container general = (Container) ((JTabbedPane) ctx.getWidget("portletInfo")).getComponentAt(0);
        assertEquals("Clock", ((JTextField) general.getComponent(1)).getText());
        Container assetCard = (Container) ((Container) ctx.getWidget("manageCard")).getComponent(0);
        assertEquals("portlet-clock", ((JTextField) assetCard.getComponent(5)).getText());
        JTable table = (JTable) ctx.getWidget("portletProperties");
        assertEquals(3, table.getRowCount());
        assertEquals("Value", table.getColumnName(table.getColumnCount() - 1));
        Map<Object, Object> rows = new LinkedHashMap<>();
        for (int i = 0; i < table.getRowCount(); i++) {
            rows.put(table.getValueAt(i, 0), table.getValueAt(i, 1));
        }
        assertEquals(clock.getPortletInfo().getProperties(), rows);
    }

    @Test
    public void typingAWordFiltersTheManageTree() throws Exception {
        Context ctx = Launcher.getMainFrame().getActualContext();
        File dir = new File(System.getProperty("user.home"), "filtered");
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "sub/shop.txt").toPath(), "shop".getBytes("UTF-8"));
        Files.write(new File(dir, "news.jsp").toPath(), "news".getBytes("UTF-8"));
        DirResource dr = new DirResource("filtered", dir.getPath());
        dr.save();
        BaseTree tree = (BaseTree) ctx.getWidget("manageTree");
        onEdt(() -> Navigation.show(Constants.Mode.MANAGE));
        onEdt(() -> Launcher.executeCommand("doOpen(\"" + dr.getUID() + "\")"));
        for (int i = 0; i < 100 && tree.getTopNodes().length == 0; i++) {
            Thread.sleep(100);
        }
        JToggleButton button = (JToggleButton) ctx.getWidget("manageFilterButton");
        JTextField field = (JTextField) ctx.getWidget("manageFilterField");
        onEdt(button::doClick);
        assertTrue("filter field laid out", field.getWidth() > 0);
        // the keys of a word, all typed before the reload after the first one is done
        onEdt(() -> {
            for (char c : "shop".toCharArray()) {
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, c));
            }
        });
        FilteredTreeModel model = (FilteredTreeModel) tree.getModel();
        for (int i = 0; i < 100 && !button.isEnabled(); i++) {
            Thread.sleep(100);
        }
        onEdt(() -> { });
        assertEquals("shop", model.getFilter());
        onEdt(button::doClick);
        onEdt(() -> Navigation.show(Constants.Mode.WELCOME));
    }

    @Test
    public void copyingFilesToAFolderReplacesOneAndCopiesTheNewOne() throws Exception {
        File car = new File(System.getProperty("user.home"), "copy.car");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(car))) {
            zos.putNextEntry(new ZipEntry("component.xml"));
            zos.write("<component component-id=\"c2\" component-type=\"Styles\" title=\"Styles\"/>".getBytes("UTF-8"));
            for (String name : new String[] {"a.css", "b.css"}) {
                zos.putNextEntry(new ZipEntry("css/" + name));
                zos.write(name.getBytes("UTF-8"));
            }
        }
        PortalCARResource pcr = new PortalCARResource("copy.car", car.getPath());
        pcr.save();
        pcr.open();
        BaseTree tree = (BaseTree) Launcher.getMainFrame().getActualContext().getWidget("manageTree");
        TreeType css = null;
        for (int i = 0; i < 100 && css == null; i++) {
            onEdt(() -> { });
            for (TreeType top : tree.getTopNodes()) {
                for (int c = 0; "copy.car".equals(top.getLabel()) && c < top.getChildCount(); c++) {
                    css = "css".equals(((TreeType) top.getChildAt(c)).getLabel()) ? (TreeType) top.getChildAt(c) : css;
                }
            }
            Thread.sleep(css == null ? 100 : 0);
        }
        File dir = new File(System.getProperty("user.home"), "copyto");
        dir.mkdirs();
        Files.write(new File(dir, "a.css").toPath(), "old".getBytes("UTF-8"));
        // the user answers Replace for the file that is there already
        Thread answer = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    AbstractButton replace = w instanceof JDialog && w.isVisible() ? button((Container) w, "Replace") : null;
                    if (replace != null) {
                        SwingUtilities.invokeLater(replace::doClick);
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        answer.start();
        new TransferSupport(new JProgressBar()).transfer(Arrays.asList((TreeType) css.getChildAt(0), (TreeType) css.getChildAt(1)),
                new FolderTarget(dir, "copyto"), true);
        File b = new File(dir, "b.css");
        for (int i = 0; i < 100 && !b.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue("the new file is copied too", b.exists());
        for (int i = 0; i < 100 && !"a.css".equals(new String(Files.readAllBytes(new File(dir, "a.css").toPath()), "UTF-8")); i++) {
            Thread.sleep(100);
        }
        assertEquals("a.css", new String(Files.readAllBytes(new File(dir, "a.css").toPath()), "UTF-8"));
    }

    private static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            AbstractButton found = child instanceof Container ? button((Container) child, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
