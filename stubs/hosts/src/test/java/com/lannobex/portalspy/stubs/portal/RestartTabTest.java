package com.lannobex.portalspy.stubs.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.milalix.model.Context;

import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.milalix.Events;
import com.lannobex.portalspy.resource.PortalInstanceResource;

/**
 * The resource card's Restart tab in the client (started through Launcher.main on a new user folder) for a portal
 * connected with the card's Connect: Restart is enabled once connected, the restart shows its progress text, and
 * after Stop the connected portal is watched again (a host gone is noticed).
 */
public class RestartTabTest {

    @Test
    public void restartThenStopOfAConnectedPortal() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("siterise-home").toString());
        System.setProperty("nosplash", "true");
        PortalHost host = new PortalHost(0, Files.createTempDirectory("restarthost").toFile(), "admin", "secret");
        Launcher.main(new String[0]);
        Context ctx = Launcher.getMainFrame().getActualContext();
        File script = File.createTempFile("restart", ".sh");
        Files.write(script.toPath(), "#!/bin/sh\n".getBytes());
        script.setExecutable(true);
        PortalInstanceResource portal = new PortalInstanceResource("Restart portal", host.getURL(), "admin", "secret", null, null, false);
        portal.setRestartScript(script.getPath());
        portal.save(false);

        command("doConnect(\"" + portal.getUID() + "\")");
        JButton restart = (JButton) ctx.getWidget("restartButton");
        waitFor(60, restart::isEnabled);
        assertTrue(portal.isOpen());

        command("current(\"doRestart\")");
        JProgressBar progress = (JProgressBar) ctx.getWidget("restartProgBar");
        waitFor(10, () -> "Restarting portal...".equals(progress.getString()));
        assertTrue(progress.isStringPainted());
        SwingUtilities.invokeAndWait(() -> ((JButton) ctx.getWidget("restartStopButton")).doClick());
        assertFalse(Events.isRestarting(portal));

        // the server monitor pings again: two misses close the resource
        host.stop();
        waitFor(40, () -> !portal.isOpen());
        assertEquals("Stop leaves Restart usable", true, restart.isVisible());
    }

    private static void command(String command) throws Exception {
        SwingUtilities.invokeAndWait(() -> Launcher.executeCommand(command));
    }

    private static void waitFor(int seconds, BooleanSupplier done) throws Exception {
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }
}
