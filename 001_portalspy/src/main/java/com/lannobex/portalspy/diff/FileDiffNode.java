/*
 * Keeps a file shown by a tree node as a local temporary copy for a diff view, and writes edits
 * back to where the file came from. The constructor reads the node's "fileInfo" and "uid"
 * properties, looks up the owning resource and copies the file's text into a new temp file. save()
 * reads that temp file back and sends the text to the server adapter, to a properties-set call or
 * to the local file info. It then announces the change on the event bus and updates the file
 * info's length, checksum and timestamp.
 */
package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.adapter.shared.copied.UniqueIDFactory;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.PropSetFileInfo;
import com.lannobex.portalspy.car.LocalFileInfo;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.ServerResource;
import com.lannobex.portalspy.milalix.Events;
import com.lannobex.portalspy.tree.TreeType;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileDiffNode {
	
	private static final Log LOG = LogFactory.getLog(FileDiffNode.class);

	protected PortalResource resource;
	protected File tempFile;
	protected TreeType iconType;
	protected FileInfo fileInfo;
	protected String title;
	
	public FileDiffNode(TreeType iconType) throws DiffException {
		this.iconType = iconType;
		this.fileInfo = (FileInfo)iconType.getProperty("fileInfo");
		try {
			resource = ResourceManager.getInstance().getResource((String)iconType.getProperty("uid"));
			// For a resource whose display name is "Dev" and a file named "a.txt", the title is
			// "Dev : a.txt".
			title = resource.getDisplayName() + " : " + fileInfo.getName();
		} catch (Exception e) {
			throw new DiffException(e);
		}
		createTempFile();
	}

	protected void createTempFile() throws DiffException {
		try {
			String contents;
			// A node marked CarAsset is read from its in-memory contents before any type check. A
			// properties-set file is read only from a PortalInstanceResource, and a failed cast
			// here surfaces as a DiffException.
			if (iconType.getProperty("CarAsset") != null) {
			    LocalFileInfo carFI = (LocalFileInfo)fileInfo;
	            contents = (String)carFI.getContents();
            } else if (fileInfo instanceof PropSetFileInfo) {
				contents = ((PortalInstanceResource)resource).getAdapter().getPropertiesSetAsText(fileInfo.getPath());
			} else {
				contents = ((ServerResource)resource).getAdapter().getTextFile(fileInfo.getPath());
			}
			String filename = fileInfo.getName();
			// Each node gets its own uniquely named subdirectory, so files with the same name can
			// be compared side by side while keeping that name.
			File filedir = new File(DirUtils.getTempDir(), UniqueIDFactory.makeUID());
			filedir.mkdir();
			tempFile = new File(filedir, filename);
			tempFile.deleteOnExit();
			FileUtils.stringToTextFile(tempFile.getCanonicalPath(), contents);
		} catch (Exception e) {
			throw new DiffException(e);
		}
	}

	public String getTitle() {
		return title;
	}

	public File getTempFile() throws DiffException {
		return tempFile;
	}

	public boolean isReadOnly() {
		return fileInfo.isReadOnly();
	}

	PortalResource getPortalResource() {
		return resource;
	}

	public void save() {
	    fileInfo.setLength(tempFile.length());
		LOG.info("Saving file - "+title);
		try {                
			String contents = FileUtils.textFileToString(tempFile.getCanonicalPath());
			// Text is written to the server only for server resources, and a portal instance must
			// also pass Events.lockCheck. Otherwise a local file info keeps the text in memory.
			// Anything else returns with a warning, sending no events and leaving the metadata as
			// it was.
			if ( (resource instanceof ServerResource) && 
			        (!(resource instanceof PortalInstanceResource) || 
                     (Events.lockCheck((PortalInstanceResource)resource)))
			    ) {
				if (fileInfo instanceof PropSetFileInfo) {
				    ((PortalInstanceResource)resource).getAdapter().setPropertiesSetFromText(fileInfo.getPath(), contents);
				} else {
				    ((ServerResource)resource).getAdapter().setTextFile(fileInfo.getPath(), contents);
				}
			} else if (fileInfo instanceof LocalFileInfo) {
			    ((LocalFileInfo)fileInfo).setContents(contents);
			} else {
			    LOG.warn("File not saved - "+title);
			    return;
			}
			// Events are sent only after the write succeeds. Listeners get the tree node and the
			// new text, followed by a general file refresh.
			BusEvent event = new BusEvent(BusEvent.Type.TEXT_FILE_SET);
			event.setArg("treeType", iconType);
			event.setArg("text", contents);
			Bus.getInstance().sendEvent(event);
			Bus.getInstance().sendEvent(BusEvent.Type.FILE_REFRESH);
			ByteArrayInputStream bais = new ByteArrayInputStream(contents.getBytes("UTF-8"));
			long checksum = FileUtils.generateChecksum(bais);
			fileInfo.setLength(contents.length());
			fileInfo.setChecksum(checksum);
			fileInfo.setLastModified(System.currentTimeMillis());
			LOG.info("File saved.");
		} catch (Exception e) {
			LOG.error(e);
			// Any failure is logged and rethrown unchecked, so the metadata updates after the
			// failing step are skipped.
			throw new RuntimeException(e);
		}
		
	}

    public TreeType getTreeType() {
        return iconType;
    }

}
