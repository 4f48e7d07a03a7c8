package org.jmeld.ui;

import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;

import org.jmeld.diff.JMRevision;
import org.jmeld.ui.swing.DiffLabel;

/**
 * Glue for JMeld 2.1 (not part of JMeld): opens BufferDiffPanel to the project's subclasses in other packages
 * (FileDiffPanel, HistoryDiffPanel), which were written against a JMeld with these members accessible.
 * Package-private members are reached from this package; the private {@code filePanels} array is shared through
 * a field of the same name, the private {@code scrollSynchronizer} is read and written back by reflection.
 * A subclass that declares {@code init()} lays the panel out anew: JMeld's own layout is removed first.
 */
public class OpenBufferDiffPanel extends BufferDiffPanel {

    /** The same array as BufferDiffPanel's private one. */
    protected FilePanel[] filePanels;
    protected ScrollSynchronizer scrollSynchronizer;

    /**
     * @param mainPanel the JMeld main panel, or null for a panel used on its own (a detached JMeldPanel is used)
     */
    protected OpenBufferDiffPanel(JMeldPanel mainPanel) {
        super(mainPanel != null ? mainPanel : new JMeldPanel());
        filePanels = (FilePanel[]) field("filePanels", false, null);
        scrollSynchronizer = (ScrollSynchronizer) field("scrollSynchronizer", false, null);
        if (declaresInit()) {
            removeAll();
            init();
            field("scrollSynchronizer", true, scrollSynchronizer);
        }
    }

    /** Lays the panel out; JMeld's own layout is made by the (private) init of BufferDiffPanel. */
    protected void init() {
    }

    @Override
    protected FilePanel getFilePanel(int index) {
        return super.getFilePanel(index);
    }

    @Override
    protected JMRevision getCurrentRevision() {
        return super.getCurrentRevision();
    }

    @Override
    protected void setSelectedPanel(FilePanel filePanel) {
        super.setSelectedPanel(filePanel);
    }

    protected FilePanel newFilePanel(String name, int position) {
        return new FilePanel(this, name, position);
    }

    protected static JButton getSaveButton(FilePanel filePanel) {
        return filePanel.getSaveButton();
    }

    protected static JComboBox getFileBox(FilePanel filePanel) {
        return filePanel.getFileBox();
    }

    protected static DiffLabel getFileLabel(FilePanel filePanel) {
        return filePanel.getFileLabel();
    }

    protected static JScrollPane getScrollPane(FilePanel filePanel) {
        return filePanel.getScrollPane();
    }

    protected static FilePanelBar getFilePanelBar(FilePanel filePanel) {
        return filePanel.getFilePanelBar();
    }

    private boolean declaresInit() {
        for (Class<?> c = getClass(); c != OpenBufferDiffPanel.class; c = c.getSuperclass()) {
            try {
                c.getDeclaredMethod("init");
                return true;
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        return false;
    }

    private Object field(String name, boolean write, Object value) {
        try {
            Field f = BufferDiffPanel.class.getDeclaredField(name);
            f.setAccessible(true);
            if (write) {
                f.set(this, value);
            }
            return f.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("JMeld's BufferDiffPanel." + name + " is not reachable", e);
        }
    }
}
