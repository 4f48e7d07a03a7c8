/*
 * Represents one revision of a versioned file as a diff node. It holds the revision number and
 * loads that revision's content into the node's temporary file when it is constructed. Without a
 * revision number, the node stands for HEAD.
 */
package com.lannobex.portalspy.versioning;

import com.lannobex.portalspy.diff.DiffException;
import com.lannobex.portalspy.diff.FileDiffNode;
import com.lannobex.portalspy.tree.TreeType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HistoryDiffNode extends FileDiffNode {
    /**
     * Long.MAX_VALUE marks the head revision; being positive, it still passes the revno > 0 test
     * in createTempFile.
     */
    public static final long HEAD = Long.MAX_VALUE;

    private static final Log LOG = LogFactory.getLog(HistoryDiffNode.class);

    private long revno = -1;

    public HistoryDiffNode(TreeType iconType) throws DiffException {
        this(iconType, HEAD);
    }

    public HistoryDiffNode(TreeType iconType, long revisionNo) throws DiffException {
        super(iconType);

        revno = revisionNo;
        createTempFile();
    }

    public long getRevisionNumber() {
        return revno;
    }

    /**
     * creates a tempfile with file content of the revision
     */
    @Override
    protected void createTempFile() throws DiffException {
        // Revision numbers of zero or below load nothing and leave tempFile as it is. A positive
        // number, HEAD included, asks VersionControlManager for that revision and fails with
        // DiffException if nothing comes back.
        if (revno > 0) {
            tempFile = VersionControlManager.getInstance().getFileVersion(getTreeType(), revno);
            if (tempFile == null)
                throw new DiffException(String.format("Could not create temporary file for %s, revision number %d", title, revno));
        }
    }

    @Override
    public boolean isReadOnly() {
        return revno == HEAD ? false : !super.isReadOnly();
    }

    @Override
    public void save() {
        LOG.debug("No-op override - need to implement save!");
    }
}
