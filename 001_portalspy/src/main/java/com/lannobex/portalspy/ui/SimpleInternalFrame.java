/*
 * Builds a titled panel with a docking-style title bar on top, thin transparent side strips and a
 * shadow border, and sends each added component to a place chosen by its type. Both add overloads
 * pass components through checkComponent first. Toolbars are moved into the title bar instead of
 * the panel body, and SimpleFrameContent children are told which frame holds them. Anything else
 * goes to the BorderLayout region asked for, CENTER by default. Title, icon and subtitle live only
 * in the title bar, so the getters and setters read and write it directly.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.framework.StringUtils;

import de.javasoft.swing.plaf.addons.JYDockingAddon;
import de.javasoft.swing.plaf.jydocking.DockingViewTitlebar;
import de.javasoft.synthetica.addons.SyntheticaAddons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.swixml.SwingEngine;

public class SimpleInternalFrame extends JPanel implements Constants {
    private static final Log LOG = LogFactory.getLog(SimpleInternalFrame.class);

    /**
     * Title bar that adds an active flag; the flag is only stored and returned by its own
     * accessors and nothing in this class reads it.
     */
    public static class Titlebar extends DockingViewTitlebar {
        private boolean active = false;

        public Titlebar() {
            this(null);
        }

        public Titlebar(String title) {
            super(title, null);
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }

    private Titlebar titlebar = new Titlebar();

    static {
        // Runs once when the class is loaded, so the docking add-on is registered before the
        // instance field above builds any Titlebar.
        SyntheticaAddons.contribute(new JYDockingAddon());
    }

    public SimpleInternalFrame() {
        this("");
    }

    public SimpleInternalFrame(String title) {
        this(null, title, null, null);
    }

    public SimpleInternalFrame(Icon icon, String title) {
        this(icon, title, null, null);
    }

    public SimpleInternalFrame(String title, JToolBar bar, JComponent content) {
        this(null, title, bar, content);
    }

    public SimpleInternalFrame(Icon icon, String title, JToolBar bar, JComponent content) {
        super(new BorderLayout());

        setOpaque(false);

        titlebar.setTitleText(title);
        titlebar.setTitleIcon(icon);

        // The title label is taken as the title bar's first child. Its existing border is kept as
        // the inner part of a compound border that adds 3px above and below and 4px at each side.
        JLabel titlelabel = (JLabel) titlebar.getComponent(0);
        CompoundBorder paddedBorder = new CompoundBorder(new EmptyBorder(3, 4, 3, 4), titlelabel.getBorder());
        titlelabel.setBorder(paddedBorder);

        add(titlebar, BorderLayout.NORTH);

        // A non-null toolbar goes through add(Component), which puts it into the title bar rather
        // than into this panel.
        if (bar != null) {
            add(bar);
        }

        if (content != null) {
            add(content);
        }

        // Two transparent 2x2 panels fill WEST and EAST, so the content sits 2px in from the
        // shadow border on each side.
        JPanel westPanel = new JPanel();
        westPanel.setOpaque(false);
        westPanel.setPreferredSize(new Dimension(2, 2));

        JPanel eastPanel = new JPanel();
        eastPanel.setOpaque(false);
        eastPanel.setPreferredSize(new Dimension(2, 2));

        add(westPanel, BorderLayout.WEST);
        add(eastPanel, BorderLayout.EAST);

        setBorder(new ShadowBorder());
    }

    public Icon getFrameIcon() {
        return titlebar.getTitleIcon();
    }

    public void setFrameIcon(Icon newIcon) {
        titlebar.setTitleIcon(newIcon);
    }

    public String getTitle() {
        return titlebar.getTitleText();
    }

    public void setTitle(String newText) {
        titlebar.setTitleText(newText);
    }

    @Override
    public void add(Component comp, Object constraints) {
        // Toolbars are consumed by checkComponent and not added here. A JComponent placed in SOUTH
        // gets 2px left and right padding around its own border, and a JPanel there is made
        // transparent so the frame background shows through.
        if (!checkComponent(comp)) {
            if (constraints == BorderLayout.SOUTH && comp instanceof JComponent) {
                JComponent jcomp = (JComponent) comp;
                jcomp.setBorder(new CompoundBorder(new EmptyBorder(0, 2, 0, 2), jcomp.getBorder()));
                if (comp instanceof JPanel) {
                    ((JPanel) comp).setOpaque(false);
                }
            }
            super.add(comp, constraints);
        }
    }

    @Override
    public Component add(Component comp) {
        // Defaults to CENTER; the two-argument add then runs checkComponent again on the same
        // component.
        if (!checkComponent(comp)) add(comp, BorderLayout.CENTER);
        return comp;
    }

    //Checks types and adds specific components if they're recognized
    private boolean checkComponent(Component comp) {
        if (comp instanceof JToolBar) {
            JToolBar tb = (JToolBar) comp;
            // Records the toolbar's current opacity as a Synthetica client property before the
            // toolbar moves into the title bar.
            tb.putClientProperty("Synthetica.opaque", tb.isOpaque());

            JLabel titlelabel = (JLabel) titlebar.getComponent(0);
            // Undoes the constructor's padding by restoring the label's original border, which is
            // the inner part of the compound one, once a toolbar shares the title bar.
            CompoundBorder cb = (CompoundBorder) titlelabel.getBorder();
            titlelabel.setBorder(cb.getInsideBorder());

            titlebar.add(comp);
            return true;

        } else if (comp instanceof SimpleFrameContent) {
            SimpleFrameContent content = (SimpleFrameContent) comp;
            // Still returns false, so the content is added to this panel as usual after it has
            // learned its frame.
            content.setFrame(this);
        }

        return false;
    }
    
    public void clearSubtitle() {
        // The current title is passed through StringUtils.stripSubtitle and the result is written
        // back as the title.
        String title = titlebar.getTitleText();
        titlebar.setTitleText(StringUtils.stripSubtitle(title));
    }
    
    public void setSubtitle(String subtitle) {
        // The title is stripped first and then gets " : " plus the new subtitle. For a title that
        // stripSubtitle returns as Files, setSubtitle with a.xml gives Files : a.xml.
        String title = titlebar.getTitleText();
        titlebar.setTitleText(StringUtils.stripSubtitle(title) + " : " + subtitle);
    }

    /**
     * Stand-alone demo that shows a 600x400 window holding one frame with an icon, and exits the
     * JVM when that window closes.
     */
    public static void main(String[] args) {
                
                SwingEngine se = new SwingEngine("com/lannobex/portalspy/milalix/gui/fragments.xml");
                JToolBar tb = (JToolBar) se.find("MANAGE_TOOLBAR");
                
                SimpleInternalFrame sif = new SimpleInternalFrame("Test Frame");
                ImageIcon icon = ImageUtils.createImageIcon("com/lannobex/images/icons/16/1.gif");
                sif.setFrameIcon(icon);

                JFrame frame;
                int frameWidth = 600;
                int frameHeight = 400;

                frame = new JFrame("SimpleInternalFrame Test");
                frame.getContentPane().add(sif);
                frame.setSize(frameWidth, frameHeight);
                Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
                // Centers the window on the screen. On a 1920x1080 screen this gives (1920-600)/2
                // = 660 and (1080-400)/2 = 340.
                frame.setLocation((screenDim.width - frameWidth) / 2, (screenDim.height - frameHeight) / 2);
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent we) {
                        System.exit(0);
                    }
                });
                frame.setVisible(true);
    }


}
