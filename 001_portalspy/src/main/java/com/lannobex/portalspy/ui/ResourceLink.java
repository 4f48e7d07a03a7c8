/*
 * A clickable link for one portal resource, identified by uid, that is both a drag source and a
 * drop target inside its ResourcePane. Dragging it starts a transfer carrying a
 * ResourceLinkTransferable for this link. Dragging over it picks a drop line, drawn at the bottom
 * edge only when this is the last link in its parent and the pointer is in its lower half, and at
 * the top edge otherwise. On drop, a ResourceLink from the same JVM is reinserted by the parent
 * pane at this link's uid, or with a null uid for a bottom line; any other data goes to the parent
 * pane with the same position. The resource class, looked up once at construction, decides which
 * flavors the transferable offers.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.tree.TreeTypeTransferable;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceLink extends ConsoleLink implements DropTargetListener, DragGestureListener, DragSourceListener {
    private static final Log LOG = LogFactory.getLog(ResourceLink.class);
    private static final Rectangle ZERO_RECTANGLE = new Rectangle();

    public static DataFlavor RESOURCE_LINK_FLAVOR;
    static DataFlavor[] SUPPORTED_FLAVORS;

    static {
        try {
            // A JVM-local object reference flavor: the transfer hands over the ResourceLink
            // instance itself, so it only works within this JVM.
            RESOURCE_LINK_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref;representationclass=com.lannobex.portalspy.ui.ResourceLink;class=com.lannobex.portalspy.ui.ResourceLink");
        } catch (ClassNotFoundException e) {
            LOG.error(e);
        }

        // The full flavor set, which ResourceLinkTransferable offers only for CAR resources; the
        // URI list and file list flavors hand the resource over as a file.
        SUPPORTED_FLAVORS = new DataFlavor[]{RESOURCE_LINK_FLAVOR, TreeTypeTransferable.URI_LIST_FLAVOR, DataFlavor.javaFileListFlavor};
    }

    private enum DropLine{TOP, BOTTOM, NONE};
    private String uid;

    private DropLine dropLine = DropLine.NONE;
    private ResourcePane parentPane;

    /**
     * Starts as the base type and becomes the concrete resource class when the lookup in the
     * constructor succeeds.
     */
    private Class resourceType = PortalResource.class;

    public ResourceLink(ResourcePane parentPane, Action action, String uid) {
        super(action);
        this.parentPane = parentPane;
        this.uid = uid;

        setOpaque(false);
        setBorder(null);
        setBorderPainted(false);
        setFocusPainted(true);
        setActionCommand("");

        // Registers this component as gesture recognizer source for copy drags and as its own drop
        // target, so the same object receives both the source and the target callbacks below.
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, this);
        new DropTarget(this, this);

        try {
            // A failed lookup only logs; the link is still built with the base type, which limits
            // its drags to the link flavor.
            PortalResource pr = ResourceManager.getInstance().getResource(uid);
            resourceType = pr.getClass();
        } catch (ResourceException e) {
            LOG.warn(e);
            // keep the generic resource type
        }

    }

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    /**
     * Tooltip text is determined from the text painted in the viewport
     * of this component.  The tooltip is only shown if the painted text
     * has been truncated.
     */
    @Override
    public String getToolTipText() {
        String retval = null;

        FontMetrics fm = getFontMetrics(getFont());
        Insets i = getInsets();

        int x = i.left;
        int y = i.top;
        // Width and height inside the insets, the area the label layout may use.
        int w = getWidth() - (i.right + x);
        int h = getHeight() - (i.bottom + y);

        Rectangle viewRect = new Rectangle(x, y, w, h);

        // Returns null, meaning no tooltip, unless layoutCompoundLabel shortened the text to fit,
        // which it marks with a trailing ellipsis; only then is the normal tooltip shown.
        String paintedText = SwingUtilities.layoutCompoundLabel(
                this,
                fm,
                getText(),
                getIcon(),
                getVerticalAlignment(),
                getHorizontalAlignment(),
                getVerticalTextPosition(),
                getHorizontalTextPosition(),
                viewRect,
                ZERO_RECTANGLE,
                ZERO_RECTANGLE,
                (getText() == null ? 0 : getIconTextGap()));
        if (paintedText.endsWith("...")) retval = super.getToolTipText();

        return retval;
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        LOG.debug("dragGestureRecognized!");
        // A null cursor leaves the choice of drag cursor to the drag source, and this link listens
        // for the source-side events.
        dge.startDrag(null, new ResourceLinkTransferable(this), this);
    }

    @Override
    public void dragEnter(DragSourceDragEvent dsde) {}

    @Override
    public void dragOver(DragSourceDragEvent dsde) {}

    @Override
    public void dropActionChanged(DragSourceDragEvent dsde) {}

    @Override
    public void dragExit(DragSourceEvent dse) {
        LOG.debug("drag source exit");
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent dsde) {
        LOG.debug("drag source drop");
    }

    public Class getResourceType() {
        return resourceType;
    }

    public DropLine getDropLine() {
        return dropLine;
    }

    private boolean isLast() {
        // True when this link is the final child of its parent container; it needs a parent to be
        // present.
        int numcomps = getParent().getComponentCount();
        return equals(getParent().getComponent(numcomps - 1));
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (dropLine != DropLine.NONE) {
            g.setColor(Color.black);
            // BOTTOM draws on the last pixel row, TOP on row 0.
            int y = dropLine == DropLine.BOTTOM ? getHeight() - 1 : 0;
            g.drawLine(0, y, getWidth(), y);
        }
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        LOG.debug("dragEnter: "+ dtde.getSource() +" | "+ dtde.getTransferable());
        // Accepting the drag and highlighting are left to the parent pane.
        parentPane.dragEnter(dtde);
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        LOG.debug("dragOver");

        // check when we need to paint the drop line
        Point loc = dtde.getLocation();
        // Example: with height 20 and the pointer at y 15, the last link gets BOTTOM and any other
        // link gets TOP.
        DropLine newDropLine = loc.y > (getHeight() / 2) && isLast() ? DropLine.BOTTOM : DropLine.TOP;

        // repaint only when the drop line changes
        if (newDropLine != dropLine) {
            dropLine = newDropLine;
            repaint();
        }
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {}

    @Override
    public void dragExit(DropTargetEvent dte) {
        LOG.debug("dragExit");
        // Leaving clears this link's line and the pane's highlight.
        dropLine = DropLine.NONE;
        repaint();
        parentPane.setHighlighted(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void drop(DropTargetDropEvent dtde) {
        LOG.debug("drop on ResourceLink");
        LOG.debug("transferable: "+ dtde.getTransferable());
        boolean success = false;

        // check what the data type is - if internal to this resource pane,
        // then do a rearrangement; otherwise, delegate to the parent pane
        if (dtde.isDataFlavorSupported(RESOURCE_LINK_FLAVOR)) {
            ResourceLink sourceLink = null;
            try {
                // Yields the dragged ResourceLink object itself; any failure leaves sourceLink
                // null, so the drop is rejected below.
                sourceLink = (ResourceLink)dtde.getTransferable().getTransferData(RESOURCE_LINK_FLAVOR);
            } catch (Exception e) {
                LOG.error(e);
            }

            // ignore if source is undefined or the same as this object
            if (sourceLink == null || sourceLink == this) {
                dtde.rejectDrop();
                parentPane.setHighlighted(false);
                dropLine = DropLine.NONE;
                repaint();
                return;
            } else {
                // move the dragged resource to this position
                final List<File> files = new ArrayList<File>();
                ResourceManager prm = ResourceManager.getInstance();

                try {
                    PortalResource sourceResource = prm.getResource(sourceLink.getUID());

                    // A TOP line inserts the source at this link's uid; a BOTTOM line passes null
                    // to the pane.
                    String indexUID = dropLine == DropLine.BOTTOM ? null : uid;
                    parentPane.insertResource(indexUID, sourceResource);
                    // success stays false if the lookup or the insert throws, and dropComplete
                    // reports that outcome.
                    success = true;

                    // refresh UI to reindex the resources
                    parentPane.refreshUI();
                } catch (ResourceException pre) {
                    LOG.error("Portal resource exception.", pre);
                }

                dtde.dropComplete(success);
            }
        } else {
            LOG.debug("Delegating drop to parent pane...");
            String indexUID = dropLine == DropLine.BOTTOM ? null : uid;
            // Other data is handled by the pane, using the same uid-or-null position as a link
            // move.
            parentPane.drop(dtde, indexUID);
        }

        // clear the drop line
        dropLine = DropLine.NONE;
        // Both branches reach here, so the drop line is cleared after every drop that wasn't
        // rejected early.
        repaint();
    }
}
