/*
 * A tree-table node for one compared path, holding the left and right objects (either may be
 * null), the path, the current ResultType and the portal resource for each side. The model creates
 * these nodes, links them into the tree, changes their result during refresh and removes their
 * children when pruning.
 */
package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.diff.DiffTreeTableModel.ResultType;
import com.lannobex.portalspy.resource.PortalResource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;

public class DiffTreeTableNode extends AbstractMutableTreeTableNode {
    private static final Log LOG = LogFactory.getLog(DiffTreeTableNode.class);
    
    private Object leftObject;
    private Object rightObject;
    private String path;
    private ResultType diffResult;
    
    private PortalResource leftPortal;
    private PortalResource rightPortal;
    
    public DiffTreeTableNode(Object left, Object right, ResultType result, String path) {
        this(left, right, result, null, null, path);
    }
    
    public DiffTreeTableNode(Object left, Object right, ResultType result, 
            PortalResource leftPortal, PortalResource rightPortal, String path) {
        
        this.leftObject = left;
        this.rightObject = right;
        this.diffResult = result;
        this.leftPortal = leftPortal;
        this.rightPortal = rightPortal;
        this.path = path;

        // The stored user object comes from the right side for the three right-only results and
        // from the left side otherwise.
        if (( diffResult == ResultType.RIGHT) ||
                (diffResult == ResultType.RIGHTFILE) ||
                (diffResult == ResultType.RIGHTTEXT)
           ) {
            setUserObject(rightObject);
        } else {
            setUserObject(leftObject);
        }
    }

    public Object getLeftObject() {
        return leftObject;
    }
    

    public Object getRightObject() {
        return rightObject;
    }
    
    public ResultType getDiffResult() {
        return diffResult;
    }
    

    PortalResource getLeftPortalResource() {
        return leftPortal;
    }


    public void setLeftPortal(PortalResource leftPortal) {
        this.leftPortal = leftPortal;
    }


    PortalResource getRightPortalResource() {
        return rightPortal;
    }


    public void setRightPortal(PortalResource rightPortal) {
        this.rightPortal = rightPortal;
    }


    /**
     * The column index is ignored, so all three columns show the same result.
     */
    public Object getValueAt(int column) {
        return diffResult;
    }
    

    public int getColumnCount() {
        return 3;
    }

    public String getPath() {
        return path;
    }

    public void setDiffResult(ResultType diffResult) {
        this.diffResult = diffResult;
    }
     
    /**
     * Overridden to prefer the left object and fall back to the right, whatever the result type or
     * the stored user object.
     */
    public Object getUserObject() {
        Object userObject = getLeftObject();
        if (userObject == null) {
            userObject = getRightObject();
        }
        return userObject;
    }
    
    @SuppressWarnings("unchecked")
    public void removeAllChildren() {
        // Removes from the last index down, so the indices of the children still to be removed do
        // not shift.
        for (int i = getChildCount(); i > 0; i--) {
            remove(i - 1);
        }
    }
    
}
