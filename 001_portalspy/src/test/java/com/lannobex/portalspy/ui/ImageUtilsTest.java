package com.lannobex.portalspy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void screenshotOfAComponentIsWrittenAsPng() throws Exception {
        assumeFalse("needs a display (run under xvfb-run)", GraphicsEnvironment.isHeadless());

        final JFrame frame = new JFrame();
        final JPanel panel = new JPanel();
        panel.setBackground(Color.red);
        panel.setPreferredSize(new Dimension(80, 60));
        SwingUtilities.invokeAndWait(() -> {
            frame.setUndecorated(true);
            frame.add(panel);
            frame.pack();
            frame.setVisible(true);
        });
        try {
            // wait for the window to be shown and painted
            for (int i = 0; i < 50 && !panel.isShowing(); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);

            File painted = tmp.newFile("painted.png");
            File screen = tmp.newFile("screen.png");
            ImageUtils.doScreenShot(panel, painted, false);
            ImageUtils.doScreenShot(panel, screen, true);

            for (File f : new File[] {painted, screen}) {
                BufferedImage image = ImageIO.read(f);
                assertEquals(80, image.getWidth());
                assertEquals(60, image.getHeight());
                assertEquals(f.getName(), Color.red.getRGB(), image.getRGB(40, 30));
            }
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
