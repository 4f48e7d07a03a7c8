package com.lannobex.portalspy.ui;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Image helpers: icons from the classpath, grayed icons, screenshots and printing of components.
 */
public class ImageUtils {
    private static final Log LOG = LogFactory.getLog(ImageUtils.class);

    private ImageUtils() {
    }

    /**
     * Returns an ImageIcon for a classpath resource, or null if the resource is missing.
     * @param path The resource path, e.g. "com/lannobex/portalspy/images/x.gif"
     */
    public static ImageIcon createImageIcon(String path) {
        URL url = getResource(path);
        if (url == null) {
            LOG.warn("Couldn't find image: " + path);
            return null;
        }
        return new ImageIcon(url);
    }

    /**
     * Reads a classpath image resource, or returns null if it is missing or unreadable.
     * @param path The resource path
     */
    public static BufferedImage createBufferedImage(String path) {
        URL url = getResource(path);
        if (url == null) {
            LOG.warn("Couldn't find image: " + path);
            return null;
        }
        try {
            return ImageIO.read(url);
        } catch (IOException e) {
            LOG.warn("Couldn't read image: " + path, e);
            return null;
        }
    }

    /**
     * Returns a grayed (disabled looking) copy of an icon.
     */
    public static Icon gray(Icon icon) {
        if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
            return icon;
        }
        Image image;
        if (icon instanceof ImageIcon) {
            image = ((ImageIcon) icon).getImage();
        } else {
            BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics g = bi.createGraphics();
            icon.paintIcon(null, g, 0, 0);
            g.dispose();
            image = bi;
        }
        return new ImageIcon(GrayFilter.createDisabledImage(image));
    }

    /**
     * Prints a component, scaled to fit the page, after the user confirms the print dialog.
     * @param comp The component to print
     * @param fromScreen Whether to print the pixels shown on screen (needed for embedded
     *        JavaFX or other heavyweight content) rather than let the component paint itself
     */
    public static void printComponent(Component comp, boolean fromScreen) throws PrinterException, AWTException {
        final BufferedImage image = capture(comp, fromScreen);
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName("Siterise");
        job.setPrintable(new Printable() {
            public int print(Graphics g, PageFormat pf, int page) {
                if (page > 0) {
                    return NO_SUCH_PAGE;
                }
                Graphics2D g2 = (Graphics2D) g;
                g2.translate(pf.getImageableX(), pf.getImageableY());
                double scale = Math.min(1.0, Math.min(pf.getImageableWidth() / image.getWidth(),
                        pf.getImageableHeight() / image.getHeight()));
                g2.scale(scale, scale);
                g2.drawImage(image, 0, 0, null);
                return PAGE_EXISTS;
            }
        });
        if (job.printDialog()) {
            job.print();
        }
    }

    /**
     * Writes an image of a component to a PNG file.
     * @param comp The component
     * @param file The PNG file to write
     * @param fromScreen Whether to take the pixels shown on screen rather than let the component paint itself
     */
    public static void doScreenShot(Component comp, File file, boolean fromScreen) throws IOException, AWTException {
        ImageIO.write(capture(comp, fromScreen), "png", file);
    }

    /**
     * Writes a PNG screenshot of the application's active window (or of the screen if none is showing).
     * @param file The PNG file to write
     */
    public static void doScreenShot(File file) throws IOException, AWTException {
        Window window = null;
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && (window == null || frame.isActive())) {
                window = frame;
            }
        }
        Rectangle area = (window != null) ? window.getBounds()
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
        ImageIO.write(new Robot().createScreenCapture(area), "png", file);
    }

    private static BufferedImage capture(Component comp, boolean fromScreen) throws AWTException {
        int w = Math.max(1, comp.getWidth());
        int h = Math.max(1, comp.getHeight());
        if (fromScreen && comp.isShowing()) {
            Point p = comp.getLocationOnScreen();
            return new Robot().createScreenCapture(new Rectangle(p.x, p.y, w, h));
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            comp.paint(g);
        } finally {
            g.dispose();
        }
        return image;
    }

    private static URL getResource(String path) {
        if (path == null) {
            return null;
        }
        return ImageUtils.class.getClassLoader().getResource(path.startsWith("/") ? path.substring(1) : path);
    }
}
