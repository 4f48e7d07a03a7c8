/*
 * Carries one ResourceLink through a drag. Every resource offers the JVM-local link flavor, and a
 * CAR resource also offers a URI list and a Java file list. For the file flavors, the resource's
 * file is copied once into a new folder named by UniqueIDFactory.makeUID under
 * DirUtils.getTempDir(), both marked for deletion on exit, and that copy is handed out. The static
 * isValidResourcePaneDrag decides whether a drag over a resource pane carries data the pane can
 * take.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.adapter.shared.copied.UniqueIDFactory;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.tree.TreeTypeTransferable;
import com.lannobex.portalspy.xfer.TransferSupport;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceLinkTransferable implements Transferable {
    private static final Log LOG = LogFactory.getLog(ResourceLinkTransferable.class);

    private ResourceLink link;
    /**
     * Copy of the CAR file made on the first file-flavor request and reused by later ones; stays
     * null if the copy could not be made.
     */
    private File tempFile;

    ResourceLinkTransferable(ResourceLink link) {
        this.link = link;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        LOG.debug("Getting transfer flavors...");
        LOG.debug("supported flavors: "+ ResourceLink.SUPPORTED_FLAVORS);
        // The resource type comes from the link and is fixed when the link is built.
        return PortalCARResource.class.equals(link.getResourceType())
        ? ResourceLink.SUPPORTED_FLAVORS
                : new DataFlavor[]{ResourceLink.RESOURCE_LINK_FLAVOR};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        LOG.debug("isDF supported: "+ flavor);
        return PortalCARResource.class.equals(link.getResourceType()) 
        ? Arrays.asList(ResourceLink.SUPPORTED_FLAVORS).contains(flavor)
                : ResourceLink.RESOURCE_LINK_FLAVOR.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        LOG.debug("getTransferData");
        // Unsupported flavors fail here, so a non-CAR resource never reaches the file copy branch.
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
        LOG.debug("flavor: "+ flavor);
        LOG.debug("flavor rep class: "+ flavor.getRepresentationClass());

        Object retval = null;

        if (flavor.equals(ResourceLink.RESOURCE_LINK_FLAVOR)) {
            retval = link;
        } else {
            // Only the first file-flavor request copies; later calls reuse tempFile.
            if (tempFile == null) {
                // make a temp file to store the car file
                final PortalCARResource carResource;
                final String fileName;
                final File carFile;
                try {
                    carResource = (PortalCARResource)ResourceManager.getInstance().getResource(link.getUID());
                    fileName = carResource.getDisplayName();
                    carFile = new File(carResource.getLocation());
                } catch (ResourceException e) {
                    LOG.error(e);
                    // A lookup failure is rethrown as IOException, the checked exception
                    // getTransferData may throw besides UnsupportedFlavorException.
                    throw new IOException(e.getMessage());
                }

                File tempDir = new File(DirUtils.getTempDir(), UniqueIDFactory.makeUID());
                // If the source file is missing or the folder can't be made, tempFile stays null
                // and the file flavors return null.
                if (carFile.exists() && tempDir.mkdir()) {
                    // The file name is the display name plus .car, passed through
                    // FileUtils.safeURIName.
                    File temp = new File(tempDir, FileUtils.safeURIName(fileName +".car"));
                    // The file is registered before its folder; deleteOnExit deletes in reverse
                    // order of registration, so the file goes before the folder.
                    temp.deleteOnExit();
                    tempDir.deleteOnExit();

                    // copy the file to the temporary location
                    FileUtils.copyFile(carFile.getCanonicalPath(), temp.getCanonicalPath());
                    tempFile = temp;
                }
            }

            if (tempFile != null) {
                if (flavor.equals(DataFlavor.javaFileListFlavor)) {
                    List<File> fileList = new ArrayList<File>();
                    fileList.add(tempFile);
                    retval = fileList;
                } else {
                    StringBuilder uriList = new StringBuilder();
                    // A single URI line ending in CRLF, the line ending of the uri-list format.
                    uriList.append(tempFile.toURI()).append("\r\n");
                    LOG.debug("uriList: "+ uriList);
                    retval = uriList.toString();
                }
            }
        }

        return retval;
    }

    /**
     * Checks whether the {@link DropTargetDragEvent} carries a
     * {@link ResourceLink}, transferable tree types, or a non-empty
     * list of files that are all .car files.
     */
    static boolean isValidResourcePaneDrag(DropTargetDragEvent dtde) {
        boolean retval = false;

        Transferable t = dtde.getTransferable();
        // A dragged link, as in a reorder, is accepted without further checks.
        if (t.isDataFlavorSupported(ResourceLink.RESOURCE_LINK_FLAVOR)) {
            retval = true;
        } else if (t.isDataFlavorSupported(TreeTypeTransferable.SERIAL_FLAVOR)) {
            try {
                // A tree drag is accepted when TransferSupport finds at least one transferable
                // type among the dragged items.
                List<Class> responses = TransferSupport.transferableTypes((List)t.getTransferData(TreeTypeTransferable.SERIAL_FLAVOR));
                if (responses.size() > 0) retval = true;
            } catch (Exception e) {
                LOG.error(e);
            }
        } else if (t.isDataFlavorSupported(TreeTypeTransferable.URI_LIST_FLAVOR) || t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            try {
                List<File> carFiles = t.isDataFlavorSupported(TreeTypeTransferable.URI_LIST_FLAVOR)
                        ? FileUtils.textURIListToFileList((String)t.getTransferData(TreeTypeTransferable.URI_LIST_FLAVOR))
                        : (List<File>)t.getTransferData(DataFlavor.javaFileListFlavor);
                // Every file must end in .car and the loop stops at the first that doesn't; for
                // example [a.car] gives true, [a.car, b.txt] gives false, and an empty list leaves
                // false.
                for (File f : carFiles) {
                    retval = f.getName().endsWith(".car");
                    if (!retval) break;
                }
            } catch (Exception e) {
                // Failures reading the data are logged and the drag is refused.
                LOG.error(e);
            }
        }

        return retval;
    }
}
