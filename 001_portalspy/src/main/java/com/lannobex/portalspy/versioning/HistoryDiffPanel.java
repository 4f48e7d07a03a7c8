/*
 * Shows two revisions of the same file side by side, each with a combo box listing the file's
 * history, and saves edits made in the right-hand pane back to the file's location. doHistoryDiff
 * sets the left and right nodes and fills both boxes. Choosing a revision in either box builds a
 * HistoryDiffNode for it on a SwingWorker and passes the new pair to setFileDiffNodes on the event
 * dispatch thread. Saving writes the right editor's text to a server adapter or a local file,
 * announces it on the event Bus and updates the cached FileInfo. Only slots 0 and 2 of filePanels
 * are used, for left and right.
 */
package com.lannobex.portalspy.versioning;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.PropSetFileInfo;
import com.lannobex.portalspy.car.LocalFileInfo;
import com.lannobex.portalspy.diff.DiffException;
import com.lannobex.portalspy.diff.FileDiffNode;
import com.lannobex.portalspy.diff.FileDiffPanel;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.ServerResource;
import com.lannobex.portalspy.milalix.Events;
import com.lannobex.portalspy.tree.TreeType;
import com.lannobex.portalspy.tree.TreeTypes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jmeld.ui.DiffScrollComponent;
import org.jmeld.ui.FilePanel;
import org.jmeld.ui.RevisionBar;
import org.jmeld.ui.ScrollSynchronizer;

public class HistoryDiffPanel extends FileDiffPanel {

    private static final Log LOG = LogFactory.getLog(HistoryDiffPanel.class);

    private JButton restoreButton;

    /**
     * initialize the gui part
     */
    protected void init() {
        // Thirteen columns: the left revision bar at 2, the left editor spanning 4-6, a 60px
        // middle column 7 for the merge button and diff connector, the right editor spanning 8-10
        // and the right revision bar at 12. Rows: top controls at 2, editors at 4 taking all spare
        // height, panel bars at 5.
        String columns = "3px, pref, 3px, 0:grow, 5px, min, 60px, 0:grow, 25px, min, 3px, pref, 3px";
        String rows = "6px, pref, 3px, fill:0:grow, pref";
        FormLayout layout = new FormLayout(columns, rows);
        CellConstraints cc = new CellConstraints();

        setLayout(layout);

        filePanels[0] = newFilePanel("Original", 0);
        filePanels[2] = newFilePanel("Revised", 2);

        //left
        add(new RevisionBar(this, filePanels[0], true), cc.xy(2, 4));
        add(getSaveButton(filePanels[0]), cc.xy(2, 2));
        add(getFileBox(filePanels[0]), cc.xyw(4, 2, 3));
        add(getScrollPane(filePanels[0]), cc.xyw(4, 4, 3));
        add(getFilePanelBar(filePanels[0]), cc.xyw(4, 5, 3));

        //center
        restoreButton = new JButton();
        restoreButton.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        restoreButton.setContentAreaFilled(false);
        restoreButton.setIcon(TreeTypes.getInstance().getSmallIcon("next"));
        restoreButton.setToolTipText("Merge All");
        restoreButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Copies the whole left text over the right editor, making the right side equal to
                // the left revision. Nothing is stored until the right save button is used.
                filePanels[2].getEditor().setText(filePanels[0].getEditor().getText());
            }
        });
        add(restoreButton, cc.xy(7, 2));

        //right
        getSaveButton(filePanels[2]).setToolTipText("Save New Version");
        // Draws the change connectors between panel 0 and panel 2 in the middle column.
        add(new DiffScrollComponent(this, 0, 2), cc.xy(7, 4));
        add(new RevisionBar(this, filePanels[2], false), cc.xy(12, 4));
        add(getFileBox(filePanels[2]), cc.xyw(8, 2, 3));
        add(getScrollPane(filePanels[2]), cc.xyw(8, 4, 3));
        add(getSaveButton(filePanels[2]), cc.xy(12, 2));
        add(getFilePanelBar(filePanels[2]), cc.xyw(8, 5, 3));

        // Keeps the scrolling of the two editors aligned.
        scrollSynchronizer = new ScrollSynchronizer(this, filePanels[0], filePanels[2]);
        
        // Makes the right, editable side the selected panel.
        setSelectedPanel(filePanels[2]);
        
        getFileBox(filePanels[0]).addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // JMeld 2.1's FilePanel also puts the document name (a String) into this box
                if (e.getStateChange() == ItemEvent.SELECTED && e.getItem() instanceof VersionHistoryInfo) {
                    LOG.debug("Left combo state changed");
                    //VHI - VersionHistoryInfo
                    VersionHistoryInfo leftVHI = (VersionHistoryInfo) e.getItem();
                    // A diff starts only when both boxes have a revision selected. The left node
                    // is rebuilt for the chosen revision, and the current right node is kept.
                    VersionHistoryInfo rightVHI = (VersionHistoryInfo) getFileBox(filePanels[2]).getSelectedItem();
                    
                    if (leftVHI != null && rightVHI != null) {
                        // Building a HistoryDiffNode fetches the revision's content through
                        // VersionControlManager, so it runs off the event dispatch thread. done()
                        // then installs the result back on that thread.
                        SwingWorker<HistoryDiffNode, Object> worker = new SwingWorker<HistoryDiffNode, Object>() {
                            @Override
                            protected HistoryDiffNode doInBackground() throws Exception {
                                return new HistoryDiffNode(leftNode.getTreeType(), leftVHI.getRevisionNumber());
                            }
                            
                            @Override
                            protected void done() {
                                try {
                                    setFileDiffNodes(get(), rightNode);
                                } catch (Exception e) {
                                    // get() rethrows a failed build, such as a DiffException, in
                                    // wrapped form. It is only logged, and setFileDiffNodes is not
                                    // called.
                                    LOG.error(e);
                                }
                            }
                        };
                        
                        LOG.debug("Running history diff from left item state change.");
                        worker.execute();
                    }
                }
            }
        });

        getFileBox(filePanels[2]).addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // JMeld 2.1's FilePanel also puts the document name (a String) into this box
                if (e.getStateChange() == ItemEvent.SELECTED && e.getItem() instanceof VersionHistoryInfo) {
                    LOG.debug("Right combo state changed.");
                    //VHI - VersionHistoryInfo
                    VersionHistoryInfo rightVHI = (VersionHistoryInfo) e.getItem();
                    // Mirrors the left listener: the right node is rebuilt for the chosen revision
                    // and the current left node is kept.
                    VersionHistoryInfo leftVHI = (VersionHistoryInfo) getFileBox(filePanels[0]).getSelectedItem();
                    
                    if (leftVHI != null && rightVHI != null) {
                        SwingWorker<HistoryDiffNode, Object> worker = new SwingWorker<HistoryDiffNode, Object>() {
                            @Override
                            protected HistoryDiffNode doInBackground() throws Exception {
                                return new HistoryDiffNode(rightNode.getTreeType(), rightVHI.getRevisionNumber());
                            }
                            
                            @Override
                            protected void done() {
                                try {
                                    setFileDiffNodes(leftNode, get());
                                } catch (Exception e) {
                                    LOG.error(e);
                                }
                            }
                        };
                        
                        LOG.debug("Running history diff from right item state change.");
                        worker.execute();
                    }
                }
            }
        });
    }

    @Override
    protected void saveInBackground(int panel) {
        LOG.info("Save! ");

        try {
            // Saving works on the right node's tree type and the right editor's text.
            TreeType tt = rightNode.getTreeType();
            File workingFile = VersionControlManager.getInstance().getWorkingFile(tt);

            String workingFileContents = FileUtils.textFileToString(workingFile);
            String editorText = filePanels[2].getEditor().getText();
            // Nothing is written when the editor text is null or matches the working file.
            if (editorText != null && !editorText.equals(workingFileContents)) {
                // The tree type carries the owning resource's uid and its FileInfo. If either
                // cannot be resolved, the save is only logged as failed.
                String portalUID = (String) tt.getProperty("uid");
                FileInfo fileInfo = (FileInfo) tt.getProperty("fileInfo");
                PortalResource pr = ResourceManager.getInstance().getResource(portalUID);

                if (pr != null && fileInfo != null) {
                    // Server resources are written through their adapter, but a portal instance
                    // must first pass Events.lockCheck. Property-set files use the properties-set
                    // call, and all other files are written as plain text.
                    if (pr instanceof ServerResource && (!(pr instanceof PortalInstanceResource) || Events.lockCheck((PortalInstanceResource) pr))) {
                        if (fileInfo instanceof PropSetFileInfo) {
                            ((PortalInstanceResource) pr).getAdapter().setPropertiesSetFromText(fileInfo.getPath(), editorText);

                        }
                        else {
                            ((ServerResource) pr).getAdapter().setTextFile(fileInfo.getPath(), editorText);
                        }
                    }
                    else if (pr instanceof ServerResource) {
                        // A portal instance that fails the lock check ends the save here, with no
                        // events and no FileInfo update.
                        return;
                    }
                    else if (fileInfo instanceof LocalFileInfo) {
                        ((LocalFileInfo) fileInfo).setContents(editorText);
                    }

                    // Listeners receive the tree type, the new text and, when it was read, the
                    // previous working text, followed by a general file refresh.
                    BusEvent event = new BusEvent(BusEvent.Type.TEXT_FILE_SET);
                    event.setArg("treeType", tt);
                    event.setArg("text", editorText);
                    if (workingFileContents != null) event.setArg("originalText", workingFileContents);
                    Bus.getInstance().sendEvent(event);

                    Bus.getInstance().sendEvent(BusEvent.Type.FILE_REFRESH);

                    // Attempt to update the FileInfo object for caching purposes
                    ByteArrayInputStream bais = new ByteArrayInputStream(editorText.getBytes("UTF-8"));
                    // The cached FileInfo is brought in line with the saved text: a checksum over
                    // its UTF-8 bytes, its length, and the current time as last-modified.
                    long checksum = FileUtils.generateChecksum(bais);

                    fileInfo.setLength(editorText.length());
                    fileInfo.setChecksum(checksum);
                    fileInfo.setLastModified(System.currentTimeMillis());
                } else {
                    LOG.error("Save failed from HistoryDiffPanel!");
                }
            }
        }
        catch (Exception e) {
            // Any failure along the way, I/O included, is logged and not rethrown.
            LOG.error(e);
        }

    }

    @Override
    public void checkActions() {
        super.checkActions();
        // restoreButton is null until init() has built it. Merge All is enabled only while the
        // current revision has at least one delta.
        if (restoreButton != null) {
            restoreButton.setEnabled(!getCurrentRevision().getDeltas().isEmpty());
        }
    }

    private void setFileHistory(VersionHistoryInfo[] history) {
        // The left node must be a HistoryDiffNode here, because its revision decides which history
        // entry the left box starts on.
        HistoryDiffNode leftHDN = (HistoryDiffNode)leftNode;

        // Each box gets its own model over the same history array, so their selections are
        // independent.
        ComboBoxModel leftModel = new RevisionBoxModel(history);
        ComboBoxModel rightModel = new RevisionBoxModel(history);

        FilePanel leftFP = getFilePanel(0);
        JComboBox leftCombo = getFileBox(leftFP);
        leftCombo.setModel(leftModel);

        // Falls back to the first entry when no history item has the left node's revision number.
        int leftBoxIndex = 0;
        for (int i = 0; i < leftModel.getSize(); i++) {
            VersionHistoryInfo vhi = (VersionHistoryInfo) leftModel.getElementAt(i);
            if (vhi.getRevisionNumber() == leftHDN.getRevisionNumber()) {
                leftBoxIndex = i;
                break;
            }
        }

        FilePanel rightFP = getFilePanel(2);
        JComboBox rightCombo = getFileBox(rightFP);
        rightCombo.setModel(rightModel);

        // The right model is installed before the left selection is set. Selecting the left entry
        // last can fire the left box's item listener, which then finds a right selection and
        // starts the background diff.
        leftCombo.setSelectedIndex(leftBoxIndex);
    }

    /** JMeld 2.1's FilePanel adds the document name (a String) on every diff: the boxes keep the revisions only. */
    private static class RevisionBoxModel extends DefaultComboBoxModel<Object> {
        RevisionBoxModel(Object[] items) {
            super(items);
        }

        /**
         * Items other than VersionHistoryInfo are dropped, so the casts in setFileHistory and the
         * listeners meet only revisions.
         */
        public void addElement(Object item) {
            if (item instanceof VersionHistoryInfo) super.addElement(item);
        }
    }

    public void doHistoryDiff(FileDiffNode[] nodes, VersionHistoryInfo[] history) throws DiffException {
        // Needs both nodes and at least two history entries; otherwise the call returns without
        // changing anything. With a history of length 1, for example, neither the nodes nor the
        // boxes are updated.
        if (nodes[0] != null && nodes[1] != null && history != null && history.length > 1) {
            leftNode = nodes[0];
            rightNode = nodes[1];
            setFileHistory(history);
        }
    }
}
