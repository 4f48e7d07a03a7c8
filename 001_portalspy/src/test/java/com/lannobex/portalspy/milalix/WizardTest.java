package com.lannobex.portalspy.milalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.resource.BasicAuthResource;
import com.lannobex.portalspy.resource.DirResource;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.SSOResource;
import com.lannobex.portalspy.resource.ServerResource;
import com.lannobex.portalspy.resource.WEMMgmtResource;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.milalix.model.Context;

/**
 * The registration wizard driven through its own commands (started as GuiTest starts the client): the resource
 * of the chosen type is saved in the library with the values of the wizard's fields; a Test button reports.
 */
public class WizardTest {

    private static Context ctx;

    @BeforeClass
    public static void launch() throws Exception {
        GuiTest.launch();
        ctx = Launcher.getMainFrame().getActualContext();
    }

    @AfterClass
    public static void nothingFailed() throws Exception {
        GuiTest.nothingFailed();
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static void command(String command) throws Exception {
        onEdt(() -> Launcher.executeCommand(command));
    }

    private static void set(String id, String text) throws Exception {
        onEdt(() -> ((JTextField) ctx.getWidget(id)).setText(text));
    }

    /** the type's radio button, then Next to its details */
    private static void start(String typeButton) throws Exception {
        command("showWizard()");
        onEdt(() -> ((JRadioButton) ctx.getWidget(typeButton)).setSelected(true));
        command("wizardNext()");
    }

    private static PortalResource finish(String name) throws Exception {
        command("wizardNext()");
        assertEquals("on the finish tab", 2, ((JTabbedPane) ctx.getWidget("regWizTabs")).getSelectedIndex());
        set("regWizName", name);
        command("finishWizard()");
        return ResourceManager.getInstance().firstResourceByTitle(name, PortalResource.class);
    }

    @Test
    public void wizardSavesAResourceOfTheChosenType() throws Exception {
        start("regWizTypeWEM");
        set("regWEMURL", "http://localhost:7001/console");
        set("regWEMUser", "weblogic");
        set("regWEMPassword", "aspw");
        set("regWEMAdminUser", "admin");
        set("regWEMAdminPassword", "wempw");
        set("regWEMAdminServer", "AdminServer");
        command("wizardNext()");
        assertEquals("the WEM server name is required", 1, ((JTabbedPane) ctx.getWidget("regWizTabs")).getSelectedIndex());
        set("regWEMServer", "cms1");
        WEMMgmtResource wem = (WEMMgmtResource) finish("CMS");
        assertEquals("http://localhost:7001/console", wem.getAppServerURL());
        assertEquals("weblogic", wem.getAppServerUser());
        assertEquals("aspw", wem.getAppServerPassword());
        assertEquals("admin", wem.getUsername());
        assertEquals("wempw", wem.getPassword());
        assertEquals("AdminServer", wem.getAdminServer());
        assertEquals("cms1", wem.getWEMServer());
        assertEquals("its view shows", Constants.Mode.RESOURCE, Navigation.getCurrentMode());

        start("regWizTypeSSO");
        set("regSSOURL", "http://localhost:1/login");
        set("regSSOForm", "login_form");
        set("regSSOUserField", "username");
        set("regSSOPasswordField", "password");
        onEdt(() -> ((JTable) ctx.getWidget("regSSOParams")).getModel().setValueAt("lang", 0, 0));
        onEdt(() -> ((JTable) ctx.getWidget("regSSOParams")).getModel().setValueAt("en", 0, 1));
        SSOResource sso = (SSOResource) finish("Login form");
        assertEquals("http://localhost:1/login", sso.getURL());
        assertEquals("login_form", sso.getFormName());
        assertEquals("username", sso.getUsernameField());
        assertEquals("password", sso.getPasswordField());
        assertFalse("JavaScript was left on", sso.isDisableJavascript());
        assertEquals(Collections.singletonMap("lang", "en"), sso.getParameters());

        // a portal behind basic authentication: one of the built-in logins in the SSO list
        start("regWizTypePortal");
        set("regPortalURL", "http://localhost:1/portal");
        set("regPortalUser", "admin");
        set("regPortalRestart", "/opt/portal/bin/restart.sh");
        onEdt(() -> ((JTextField) ctx.getWidget("regPortalPassword")).setText("secret"));
        onEdt(() -> ((JCheckBox) ctx.getWidget("regPortalUseSSO")).setSelected(true));
        onEdt(() -> ((JComboBox) ctx.getWidget("regPortalSSO")).setSelectedItem(new BasicAuthResource().getDisplayName()));
        PortalInstanceResource portal = (PortalInstanceResource) finish("Portal");
        assertEquals("http://localhost:1/portal", portal.getPortalURL());
        assertEquals("admin", portal.getUsername());
        assertEquals("secret", portal.getPassword());
        assertEquals(BasicAuthResource.UID, portal.getSSOID());
        assertNull("no realm", portal.getRealmID());
        assertEquals("/opt/portal/bin/restart.sh", portal.getRestartScript());

        File dir = Files.createTempDirectory("wizard-dir").toFile();
        start("regWizTypeDir");
        set("regDirPath", dir.getPath());
        DirResource folder = (DirResource) finish("Folder");
        assertEquals(dir.getPath(), folder.getLocation());

        // the next registration starts with empty fields
        start("regWizTypeDir");
        for (String id : new String[] {"regWEMURL", "regWEMPassword", "regWEMServer", "regPortalURL", "regPortalRestart", "regSSOURL", "regDirPath"}) {
            assertEquals(id, "", ((JTextField) ctx.getWidget(id)).getText());
        }
        assertFalse(((JCheckBox) ctx.getWidget("regPortalUseSSO")).isSelected());
        assertEquals("only the empty parameter row", 1, ((JTable) ctx.getWidget("regSSOParams")).getRowCount());
        onEdt(() -> Navigation.show(Constants.Mode.WELCOME));
    }

    @Test
    public void stopEndsTheRestartMonitorAtOnce() throws Exception {
        File script = File.createTempFile("restart", ".sh");
        Files.write(script.toPath(), "#!/bin/sh\n".getBytes());
        script.setExecutable(true);
        start("regWizTypeWEMTC");
        set("regWEMURL", "http://localhost:1/manager/html");
        set("regWEMUser", "manager");
        set("regWEMAdminUser", "manager");
        set("regWEMRestart", script.getPath());
        PortalResource wem = finish("Delivery");
        command("current(\"doRestart\")");
        assertTrue("restarting", Events.isRestarting((ServerResource) wem));
        onEdt(() -> ((JButton) ctx.getWidget("restartStopButton")).doClick());
        assertFalse("the monitor is stopped", Events.isRestarting((ServerResource) wem));
        assertTrue(((JButton) ctx.getWidget("restartButton")).isVisible());
        onEdt(() -> Navigation.show(Constants.Mode.WELCOME));
    }

    @Test
    public void restartScriptTestButtonFindsTheLocalScript() throws Exception {
        File script = File.createTempFile("restart", ".sh");
        script.setExecutable(true);
        start("regWizTypePortal");
        set("regPortalRestart", script.getPath());
        onEdt(() -> ((JButton) ctx.getWidget("regPortalRestartTest")).doClick());
        Supplier<String> status = () -> ((javax.swing.JLabel) ctx.getWidget("regPortalRestartStatus")).getText();
        for (int i = 0; i < 100 && "Checking script...".equals(status.get()); i++) {
            Thread.sleep(100);
        }
        assertEquals("Executable script exists.", status.get());
        onEdt(() -> Navigation.show(Constants.Mode.WELCOME));
    }
}
