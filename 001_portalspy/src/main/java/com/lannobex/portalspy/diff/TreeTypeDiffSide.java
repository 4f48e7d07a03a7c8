package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.adapter.shared.copied.PortalAdapter;
import com.lannobex.portalspy.adapter.shared.copied.WSAdapter;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.PropSetFileInfo;
import com.lannobex.portalspy.car.LocalFileInfo;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.ServerResource;
import com.lannobex.portalspy.tree.TreeType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides diff service for adapters that are represented by TreeTypes.
 */
public class TreeTypeDiffSide implements DiffSide {
	private static final Log LOG = LogFactory.getLog(TreeTypeDiffSide.class);


	/**
	 * Keys are "/"-rooted paths such as "/a/b". The TreeMap keeps them sorted. folderPaths holds
	 * only the root and the non-leaf nodes.
	 */
	Map<String, TreeType> paths = new TreeMap<String, TreeType>();
	Map<String, TreeType> folderPaths = new HashMap<String, TreeType>();
	PortalResource resource = null;
	String displayName = "Unknown";
	TreeNode[] pathToDiffRoot;

	/**
	 * Element 1 of the user object path is the portal node, and its "uid" identifies the resource.
	 * If the lookup fails, resource stays null and diffs are prepared locally.
	 */
	public TreeTypeDiffSide(TreeType rootIT) {
		pathToDiffRoot = rootIT.getPath();

		displayName = rootIT.getLabel();
		TreeType portalIT = (TreeType)rootIT.getUserObjectPath()[1];
		String portalID = (String)portalIT.getProperty("uid");

		// If they are selecting a folder (non-leaf), then use the friendly label for the folder name
		if (pathToDiffRoot.length > 2) {
			displayName = portalIT.getLabel();
		}

		LOG.debug("Creating icontype diffside for portalID: " + portalID);
		try {
			resource = ResourceManager.getInstance().getResource(portalID);
		} catch (ResourceException e) {
			LOG.error("Could not determine resource for id " + portalID, e);
		}
		paths.put("/", rootIT);
		folderPaths.put("/", rootIT);
		walkPath(rootIT, "/");
	}


	//==========================================================================
	// DiffSide implementation
	//==========================================================================

	PortalResource getPortalResource() {
		return resource;
	}

	/**
	 * Recursively walks the child nodes of a root IT and makes an entry
	 * with all non-leaf IT paths being marked as folders for use by the
	 * diff tree model.
	 */
	private void walkPath(TreeType iconType, String path) {
		// Each child's key is its parent path plus its unique path name, so "/" and "a" give "/a",
		// and its child "b" gives "/a/b". Children with the same unique name overwrite each other.
		Enumeration children = iconType.children();
		while (children.hasMoreElements()) {
			TreeType child = (TreeType) children.nextElement();
			String nodePath = path + child.getUniquePathName();
			paths.put(nodePath, child);
			
			if (!child.isLeaf()) {
				folderPaths.put(nodePath, child);
				walkPath(child, nodePath + '/');
			}
		}
	}

	/**
	 * Gets the full list of paths.
	 * 
	 * @return Abstract paths that represent DiffSide.
	 */
	public Set<String> getPaths() {
		return paths.keySet();
	}

	/**
	 * Gets the full list of paths that could represent directories.
	 * 
	 * @return Abstract paths that represent DiffSide.
	 */
	public Set<String> getFolderPaths() {
		return folderPaths.keySet();
	}

	/**
	 * Get the user object for the specified path.
	 * 
	 * @param path Path.
	 * @return User object that represents the node at the specified path.
	 */
	public Object getUserObject(String path) {
		return paths.get(path);
	}

	/**
	 * Get the folder object for the specified path. 
	 * 
	 * @param path
	 * @return User object that represents a folder at or above the specified
	 * path. For this implementation, it will always return the node for the
	 * specified path, or some unidentified folder object.
	 */
	public Object getFolderObject(String path) {
		// Checks the exact path first, then the folders. It never returns null: it falls back to a
		// new empty TreeType.
		Object folder = paths.get(path);

		if(folder == null) {
			folder = folderPaths.get(path);
		}

		if(folder == null) {
			folder = new TreeType(); 
		}
		return folder;
	}

	/**
	 * Refresh the side at the specified path.
	 * 
	 * @param path Path.
	 */
	public void refresh(String path) {

		// "/a/b" splits into "", "a" and "b", so the loop starts at 1 to skip the empty leading
		// piece. Each prefix is looked up again from the regenerated root. Once one piece is
		// missing, every deeper prefix is removed too, because findChild returns null for a null
		// parent.
		String[] slices = path.split("/");

		DefaultMutableTreeNode currentDMTNode = regenPathtoDiffRoot();
		StringBuilder newPath = new StringBuilder("/");

		for(int i=1; i<slices.length; i++) {
			currentDMTNode = findChild(currentDMTNode, slices[i]);

			newPath.append(slices[i]);

			// Intermediate pieces are folders and update both maps. The last piece only updates
			// paths.
			if (currentDMTNode == null) {
				if ((i+1) < slices.length) {
					paths.remove(newPath.toString());
					folderPaths.remove(newPath.toString()); 
				} else {
					paths.remove(newPath.toString());
				}
			} else {
				if ((i+1) < slices.length) {
					paths.put(newPath.toString(),
							(TreeType) currentDMTNode.getUserObject());
					folderPaths.put(newPath.toString(), 
							(TreeType) currentDMTNode.getUserObject());
				} else {
					paths.put(newPath.toString(), 
							(TreeType) currentDMTNode.getUserObject());
				}
			}

			newPath.append('/');
		}
	}

	/**
	 * Regenerate pathToDiffRoot in case descendants have been regenerated.
	 * Walk pathToDiffRoot so that each node's object has the same label as
	 * the new version of the child node.  If the child has indeed changed,
	 * replace the object in pathtoDiffRoot.
	 * 
	 * Why? When a node is re-pulled, it may receive a new child reference.
	 * Since we have a user object stored in our diffnode that represents
	 * that child, that child may be "lost" for this diffnode until paths
	 * are refreshed/regenerated.
	 * 
	 * @return Return the regenerated DMTN that represents the IT at
	 * the end of pathtoDiffRoot.  This is the best entry/root point for
	 * a subtree search.
	 */
	private DefaultMutableTreeNode regenPathtoDiffRoot(){

		// Entry i is replaced before iteration i+1 reads it, so each lookup searches the refreshed
		// parent. A child that is not found keeps its old node.
		for (int i = 0; i < pathToDiffRoot.length-1; i++){
			TreeNode oldPathChildNode = pathToDiffRoot[i+1];
			if (oldPathChildNode instanceof DefaultMutableTreeNode) {
				TreeType itChild = (TreeType)((DefaultMutableTreeNode) oldPathChildNode).getUserObject();
				String childLabel = itChild.getUniquePathName();

				TreeNode currentPathParentNode = pathToDiffRoot[i];
				if (currentPathParentNode instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode newChild = 
							findChild((DefaultMutableTreeNode)currentPathParentNode,
									childLabel);

					if (newChild != null) {
						pathToDiffRoot[i+1] = newChild;
					}
				}
			}
		}
		// return root of diff tree in case a full tree refresh is needed
		return (DefaultMutableTreeNode) pathToDiffRoot[pathToDiffRoot.length-1];
	}

	/**
	 * Look for the child of the DMTN whose label matches the specified child name
	 * 
	 * @param parent The DMTN to scan for children
	 * @param childName The user object label to match
	 * @return The DMTN whose user object corresponds to the childName, if any.  Null otherwise
	 */
	private DefaultMutableTreeNode findChild(DefaultMutableTreeNode parent, String childName) {

		if (parent == null) {
			return null;
		}

		if (parent instanceof TreeType){
			LOG.debug("findChild called with " + parent);
		}

		// look at children for path match
		Enumeration childNodes = parent.children();
		while(childNodes.hasMoreElements()) {
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)childNodes.nextElement();
			TreeType it = (TreeType)childNode.getUserObject();
			String nodeName = it.getUniquePathName();
			if (nodeName.equals(childName)) {
				return childNode;
			}
		}
		return null;
	}

	/**
	 * Gets the diff side's display name.
	 * 
	 * @return Display name of the diff side. 
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Prepare the DiffSide for a diff operation. This is useful for cases
	 * where a batch action can speed up performance of the diff. We may not
	 * always have access to a remote resource. Checks for a ServerResource.
	 * If it doesn't have one, it is a local diff and should bulk process the
	 * checksums if necessary. Otherwise, request bulk checksums for remote
	 * and pre-set them with the working FileInfo objects.
	 * 
	 * We need to pass the list of common paths so that we only pre-process
	 * those paths. The other ones appear in only one DiffSide, so they will
	 * not be processed anyway so we might as well ignore them.
	 * 
	 * @param commonPaths Set of paths to prepare for diff.
	 */
	public void prepareForDiff(Set<String> commonPaths) {
		// Only server resources fetch checksums remotely. Anything else, including a null
		// resource, computes them locally.
		if ((resource != null) && (resource instanceof ServerResource)) {
			prepareRemoteForDiff(commonPaths);
		} else {
			prepareLocalForDiff(commonPaths);
		}
	}
	
	private void prepareLocalForDiff(Set<String> commonPaths) {
		LOG.debug("Preparing local resources for diff... ");
		TreeType it;
		LocalFileInfo carFI;
		long crc;
		// Every common path must be a key of this side, or the lookup returns null.
		for(String commonPath : commonPaths) {
			it = paths.get(commonPath);
			if( it.getProperty("CarAsset") != null ) {
				carFI = (LocalFileInfo)it.getProperty("fileInfo");
				crc = carFI.getChecksum();
				// A checksum below 1 counts as unknown. Only CAR assets are computed here. String
				// contents are hashed as UTF-8, and null contents leave the checksum unknown.
				if( crc < 1) {
					try {
						InputStream in;
						Object contents = carFI.getContents();
						if( contents == null ) {
							in = null;
						} else if( contents instanceof String ) {
							in = new ByteArrayInputStream(((String)contents).getBytes("UTF-8"));
						} else {
							in = new ByteArrayInputStream((byte[])contents);
						}
						if( in != null ) {
							crc = FileUtils.generateChecksum(in);
							carFI.setChecksum(crc);
						}
					} catch (Exception e) {
						// A failure is logged and the remaining paths are still processed.
						LOG.error(e);
					}
				}
			}
		}
	}
	private void prepareRemoteForDiff(Set<String> commonPaths) {
		// Set aside some paths for remote checksum preparation.
		List<String> remotePaths = new ArrayList<String>();
		List<TreeType> remotePathTreeTypes = new ArrayList<TreeType>();
		List<String> remotePropertySetIDs = new ArrayList<String>();
		List<TreeType> remotePropertySetTreeTypes = new ArrayList<TreeType>();
		TreeType it;
		FileInfo fi;

		// Only entries whose checksum is below 1 are requested. Property sets and other artifacts
		// go to separate batches.
		for(String commonPath : commonPaths) {
			it = paths.get(commonPath);
			fi = (FileInfo)it.getProperty("fileInfo");
			if( (fi != null) && (fi.getChecksum() < 1) ) {
				// Adapters treat config and other artifacts differently. Sort them out.
				if( fi instanceof PropSetFileInfo ) {
					remotePropertySetIDs.add(fi.getPath());
					remotePropertySetTreeTypes.add(it);
				} else {
					remotePaths.add(fi.getPath());
					remotePathTreeTypes.add(it);
				}
			}
		}

		// Try and get the remote resource checksums
		if( remotePaths.size() > 0 ) {
			WSAdapter remoteAdapter = ((ServerResource)resource).getAdapter();
			try {
				String[] paths = new String[remotePaths.size()];
				paths = remotePaths.toArray(paths);
				LOG.debug("Requesting remote checksums for " + paths.length + " paths.");
				long[] checksums = remoteAdapter.getChecksums(paths);
				// Results are matched to requests by index, so the adapter must answer in request
				// order. If the array is shorter, the remaining entries stay unknown.
				for(int i=0; i<checksums.length; i++) {
					it = remotePathTreeTypes.get(i);
					fi = (FileInfo)it.getProperty("fileInfo");
					if( fi != null ) {
						fi.setChecksum(checksums[i]);
					}
				}
			} catch( Exception e ) {
				// A failed batch leaves those checksums unknown, and the property set batch is
				// still tried.
				LOG.warn("Could not obtain remote checksums", e);
			}
		}
		
		// Request the checksums of the property sets in one batch
		if( remotePropertySetIDs.size() > 0 ) {
			PortalAdapter remoteAdapter = (PortalAdapter)((ServerResource)resource).getAdapter();
			try {
				LOG.debug("Requesting remote checksums for " + remotePropertySetIDs.size() + " ids.");
				long[] checksums = remoteAdapter.getPropertiesSetChecksums(remotePropertySetIDs.toArray(new String[remotePropertySetIDs.size()]));
				for(int i=0; i<checksums.length; i++) {
					it = remotePropertySetTreeTypes.get(i);
					fi = (FileInfo)it.getProperty("fileInfo");
					if( fi != null ) {
						fi.setChecksum(checksums[i]);
					}
				}
			} catch( Exception e ) {
				LOG.warn("Could not obtain remote checksums", e);
			}
		}
	}
	
	/**
	 * Compare a path in this side against another side.
	 * 
	 * @param path Path to compare.
	 * @param rightSide The rightSide to compare against.
	 * @return The ResultType indicating a diff status.
	 */
	public DiffTreeTableModel.ResultType difference(String path, DiffSide rightSide) {
		// Returns UNKNOWN if either side lacks file info or has a checksum that is null or below
		// 1. Lengths alone decide only when the left length is positive: 10 against 12 differs,
		// while 0 against 12 falls through to the checksums. Text versus binary is judged by the
		// left side only.
		DiffTreeTableModel.ResultType retval = DiffTreeTableModel.ResultType.UNKNOWN;

		TreeType leftIT = (TreeType) getUserObject(path);
		TreeType rightIT = (TreeType) rightSide.getUserObject(path);
		FileInfo leftFI = (FileInfo)leftIT.getProperty("fileInfo");
		FileInfo rightFI = (FileInfo)rightIT.getProperty("fileInfo");
		if( (leftFI != null) && (rightFI != null) ) {
			if( (leftFI.getLength() > 0) && (leftFI.getLength() != rightFI.getLength()) ) {
				if( leftFI.isTextFile() ) {
					retval = DiffTreeTableModel.ResultType.DIFFTEXT;
				} else {
					retval = DiffTreeTableModel.ResultType.DIFFFILE;
				}
			} else {
				Long leftChecksum = leftFI.getChecksum();
				Long rightChecksum = rightFI.getChecksum();
				if( (leftChecksum == null) || (rightChecksum == null) || (leftChecksum < 1) || (rightChecksum < 1) ) {
					retval = DiffTreeTableModel.ResultType.UNKNOWN;
				} else if( (leftChecksum > 0) && leftChecksum.equals(rightChecksum) ) {
					retval = DiffTreeTableModel.ResultType.SAME;
				} else if( leftFI.isTextFile() ) {
					retval = DiffTreeTableModel.ResultType.DIFFTEXT;
				} else {
					retval = DiffTreeTableModel.ResultType.DIFFFILE;
				}
			}
		}

		return retval;		
	}


	//==========================================================================
	// Internal implementation.
	//==========================================================================

	private long generateChecksum(InputStream in) throws IOException {
		// Every carriage return byte is skipped, including lone ones and those in binary data, so
		// "a\r\nb" and "a\nb" give the same CRC. The stream is not closed here.
		Checksum crc = new CRC32();
		int b;
		BufferedInputStream bis = new BufferedInputStream(in);
		// Carriage returns are skipped so that text files with Windows and
		// Linux line endings get the same checksum.
		while ((b = bis.read()) > -1) {
			if(b != (int)'\r') {
				crc.update(b);
			}
		}
		return crc.getValue();
	}
}
