package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.ui.ResourceLink;
import com.lannobex.portalspy.xfer.TransferException;
import com.lannobex.portalspy.xfer.TransferSupport;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transferable for TreeTypes.
 */
public class TreeTypeTransferable implements java.awt.datatransfer.Transferable {
    private static final Log LOG = LogFactory.getLog(TreeTypeTransferable.class);

    /** Serial flavor */
    public static final DataFlavor SERIAL_FLAVOR = new DataFlavor(List.class, "TreeType List");
    /** Local flavor */
	public static DataFlavor LOCAL_FLAVOR = SERIAL_FLAVOR;
    /** Uri list flavor */
    public static DataFlavor URI_LIST_FLAVOR = DataFlavor.javaFileListFlavor;

    /** Native drag availability */
    public enum NativeDragState { ENABLED, DISABLED, UNKNOWN };
    /** Target type */
    public enum TargetType { WEM, PORTAL, FILES, UNKNOWN };
    
    /** The list of supported flavors */
    private static DataFlavor[] SUPPORTED_FLAVORS;

    static {
        // If a flavour class cannot be found, LOCAL_FLAVOR and URI_LIST_FLAVOR keep their initial
        // values and SUPPORTED_FLAVORS stays null.
        try {
        	LOCAL_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref;representationclass=java.util.List" + ";class=java.util.List");
            URI_LIST_FLAVOR = new DataFlavor("text/uri-list;representationclass=java.lang.String;class=java.lang.String");

            // Listed in order of preference, local object reference first.
            SUPPORTED_FLAVORS = new DataFlavor[]{
                LOCAL_FLAVOR, 
                SERIAL_FLAVOR,
                URI_LIST_FLAVOR,
                DataFlavor.javaFileListFlavor
            };
        } catch(ClassNotFoundException cnfe) {
        	LOG.error(cnfe);
        }
    }

    /** The TreeTypes */
	private List<TreeType> iconTypes;
    /** Does this transfer target remote resources? */
    private boolean remoteTransfer = false;
    /**
     * Null until a file-list or URI-list flavour is first requested.
     */
    private List<File> stagedFiles;
    private String uriList = "";
    /** Native drag availability */
    private NativeDragState nativeDragState = NativeDragState.UNKNOWN;
    /** Target type */
    private TargetType targetType = TargetType.UNKNOWN;
    private TransferSupport transferSupport = new TransferSupport();
    
	/**
	 * Constructor
	 * @param types The IconTypes to transfer
	 */
	public TreeTypeTransferable(List<TreeType> types) {
		this.iconTypes = types;
        int fileInfos = 0;
        List<AssetInfo> assetInfos = new ArrayList<AssetInfo>();
        for (TreeType it : types) {
            LOG.debug("it props: " + it.getProperties());
            // This becomes true as soon as any node has neither a "CarAsset" nor a "Car" property,
            // and it is never reset.
            if (!remoteTransfer && it.getProperty("CarAsset") == null && it.getProperty("Car") == null) {
                LOG.debug("remote transfer detected");
                remoteTransfer = true; 
            }

            if (it.getProperty("assetInfo") != null) {
                AssetInfo pai = (AssetInfo)it.getProperty("assetInfo");
                // A non-exportable asset is skipped unless its node also carries "Car".
                if (!pai.isExportable() && (it.getProperty("Car") == null)) {
                    continue;
                }
                assetInfos.add(pai);
            }
            else if (it.getProperty("fileInfo") != null) {
                fileInfos++;
            }
        }
        
        // Native drag is disabled only when every node is a CAR entry; otherwise it stays UNKNOWN.
        if (!remoteTransfer) {
            nativeDragState = NativeDragState.DISABLED;
        }
        
        if (assetInfos.size() > 0) {
        }
	}

    /**
     * Can this transferable be dragged to a remote target?
     */
    public boolean isRemoteTransfer() {
        return remoteTransfer;
    }

    /**
     * Returns the list of TreeTypes
     * @return List<TreeType>
     */
    public List<TreeType> getTreeTypes() {
        return iconTypes;
    }
    
    /**
     * Returns the target type.
     */
    public TargetType getTargetType() {
        return targetType;
    }

    /**
     * Returns whether native drag modes are available for this transferable
     * @return NativeDragState
     */
    public NativeDragState getNativeDragState() {
        return nativeDragState;
    }
    
    /**
     * Sets whether native drag modes are available.
     * @param nds The NativeDragState to set
     */
    public void setNativeDragState(NativeDragState nds) {
        nativeDragState = nds;
    }
    
	/**
	 * Returns the transfer data flavors.
	 * @return DataFlavor[] Transfer data flavors
	 */
	public DataFlavor[] getTransferDataFlavors() {
		LOG.debug("Getting transfer flavors...");
		return SUPPORTED_FLAVORS;
	}

	/**
	 * Returns whether the specified data flavor is supported.
	 * @param flavor The flavor to check for
	 * @return boolean <code>true</code> if the flavor is supported, <code>false</code>
	 * otherwise.
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		LOG.debug("isDataFlavorSupported for flavor? " + flavor);
		boolean retval = false;
		DataFlavor[] flavors = this.getTransferDataFlavors();
		for(int i = 0; i < flavors.length; i++) {
			// DataFlavor equality compares the MIME type and the representation class.
			if(flavor.equals(flavors[i])) {
				retval = true;
				break;
			}
		}
		return retval;
	}

	/**
	 * Returns the data for the specified <code>DataFlavor</code>.
	 * @param flavor The flavor for which representative data is
	 * requested
	 * @return Object The data representation
	 * @throws UnsupportedFlavorException If the flavor is
	 * not supported by this <code>Transferable</code>.
	 */
	public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException {
		LOG.debug("getTransferData");
		Object retval;
		if(!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
        LOG.debug("ON EDT: " + SwingUtilities.isEventDispatchThread());
        LOG.debug("flavor: " + flavor);
        LOG.debug("flavor rep class: " + flavor.getRepresentationClass());
		if (flavor.equals(DataFlavor.javaFileListFlavor) || 
		    flavor.equals(URI_LIST_FLAVOR)) {

		    // Only create the staged files once so duplicates don't happen
            // if the target asks for the file list and the uri list.
		    if (stagedFiles == null) {
                try {
                    // Staging runs at most once per transferable. If it throws, stagedFiles stays
                    // null and the next request tries again; meanwhile the file list is null and
                    // the URI list is empty.
                    stagedFiles = transferSupport.stage(iconTypes, false, null);
                }
                catch (TransferException te) {
                    LOG.error(te);
                }

                // Formulate the uri list from the file list
                if (stagedFiles != null) {
                    Iterator<File> it = stagedFiles.iterator();
    
                    while (it.hasNext()) {
                        File sf = it.next();
                        // Each URI ends in CRLF, so two files give "file:/a\r\nfile:/b\r\n".
                        uriList += sf.toURI() + "\r\n";
                    }
                }
		    }

			if (flavor.equals(DataFlavor.javaFileListFlavor)) {

				LOG.debug("File list");
				retval = stagedFiles;
			}
			else {
				LOG.debug("URI list");
				retval = uriList;
			}
		}
		else {
			// Local and serial requests both return the same live list, not a copy.
			retval = iconTypes;
		}

		return retval;
	}

	/**
	 * Indicates whether the current drag in progress will result in 
	 * a valid import.
	 */
	static boolean isValidManageTreeDrag(DropTargetDragEvent dtde) {
		boolean retval = false;
		Transferable t = dtde.getTransferable();
		DataFlavor[] flavs = dtde.getCurrentDataFlavors();
		if(t.isDataFlavorSupported(ResourceLink.RESOURCE_LINK_FLAVOR)) {
			// A resource-link drag counts as valid only when more than one flavour is on offer.
			retval = flavs.length > 1;
		} else if(t.isDataFlavorSupported(TreeTypeTransferable.SERIAL_FLAVOR)) {
			retval = true;
		} else {
			List flavList = Arrays.asList(flavs);
			// Otherwise the drag needs a URI list or a file list among the current flavours.
			retval = flavList.contains(TreeTypeTransferable.URI_LIST_FLAVOR) || flavList.contains(DataFlavor.javaFileListFlavor);
		}

		return retval;
	}

}
