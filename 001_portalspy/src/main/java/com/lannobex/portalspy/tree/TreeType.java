package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.ui.ImageUtils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to hold label, icon, and several other properties of a TreeNode.
 */
public class TreeType extends DefaultMutableTreeNode implements Comparable<TreeType> {
    private static final Log LOG = LogFactory.getLog(TreeType.class);

	/** Key for getting/setting the property denoting the internal tree type */
	public static final String TREE_TYPE = "treeType";
	/** The representative node label */
	private String label = "";
	/** Small icon representing this type */
	private ImageIcon smallIcon;
	/** Large icon representing this type */
	private ImageIcon largeIcon;
	/** Icon for closed nodes */
    private ImageIcon closedIcon;
	/** Key for type */
	private String typeKey;
	
	/** Process-specific properties */
	private Map<String, Object> props = new HashMap<String, Object>();
    /** Indicates whether this type is in waiting mode */
    private boolean waiting = false;

    /**
     * Constructor
     */
    public TreeType() {
        
    }

	/**
	 * Constructor
	 * @param typeKey The type key
	 */
    public TreeType(String typeKey) {
    	// The label, and all three icons, come from the shared TreeTypes registry. For a key it
    	// does not know, the icons and the label are all null.
    	setTypeKey(typeKey, true);
    }

    /**
     * Constructor
     * @param label The label
     * @param typeKey The type key
     */
	public TreeType(String label, String typeKey) {
		this.label = label;
		// The given label is kept and only the icons follow the key. The registry label is used
		// only when the given label is null.
		setTypeKey(typeKey, false);
	}

	/**
	 * Copy constructor
	 */
	private TreeType(TreeType iconType) {
		this.label = iconType.getLabel();
		this.smallIcon = iconType.getSmallIcon();
		this.largeIcon = iconType.getLargeIcon();
		this.closedIcon = iconType.getClosedIcon();
		this.typeKey = iconType.getTypeKey();
		// The map is copied, so setting properties on the clone leaves this node's map alone,
		// though the values stay shared. Parent, children and the waiting flag are not carried
		// over; a clone starts detached and not waiting.
		this.props = new HashMap<String, Object>(iconType.getProperties());
	}
    
	/**
	 * Constructor
	 * @param label The label
	 * @param smallIconPath The small icon path
	 * @param largeIconPath The large icon path
	 * @param closedIconPath The closed icon path
	 * @param typeKey The type key
	 */
	public TreeType(String label, String smallIconPath, String largeIconPath, String closedIconPath, String typeKey) {
		this.label = label;
		if (smallIconPath != null) {
			smallIcon = ImageUtils.createImageIcon(smallIconPath);
		}
		if (largeIconPath != null) {
			largeIcon = ImageUtils.createImageIcon(largeIconPath);
		}
		if (closedIconPath != null) {
		    closedIcon = ImageUtils.createImageIcon(closedIconPath);
		}
		// This constructor reads nothing from TreeTypes. The registry builds its own entries with
		// it while its singleton is still being created, and getInstance() would return null at
		// that point.
		this.typeKey = typeKey;
	}

    /**
     * Returns the Object stored at this node in the tree, which is the node itself.
     */
    public Object getUserObject() {            
        // The node is its own user object, so code reading getUserObject() gets the TreeType
        // itself.
        return this;
    }

    /**
     * Returns whether this node is waiting
     */
    public boolean isWaiting() {
        return waiting;
    }

    /**
     * Sets the waiting state
     * @param waiting The new waiting state
     */
    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }
    
		
	/**
	 * Returns the label.
	 * @return String
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Returns the small icon
	 * @return ImageIcon The small icon
	 */
	public ImageIcon getSmallIcon() {
		return smallIcon;
	}
	
	/**
	 * Returns the large icon
	 * @return ImageIcon The large icon
	 */
	public ImageIcon getLargeIcon() {
		return largeIcon;
	}

    /**
     * Returns the icon for closed nodes
     * @return ImageIcon The closed icon
     */
    public ImageIcon getClosedIcon() {
        return closedIcon;
    }

    /**
     * Whether this type can be copied in a clone operation
     */
    public boolean canCopy() {
        // With no "assetInfo" property the node can never be copied.
        AssetInfo pai = (AssetInfo)getProperty("assetInfo");

        return pai != null && pai.isCloneable();
    }

	/**
	 * Sets the label. For use when the tree label should
	 * differ from its representative label.
	 * @param label The label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Returns the typeKey.
	 * @return String
	 */
	public String getTypeKey() {
		return typeKey;
	}

    /* Package access to property map. */    
    Map<String, Object> getProperties() {
        return props;
    }

    /**
     * Returns the value of a node property.
     * @param key The key of the property
     * @return Object
     */
    public Object getProperty(String key) {
        return props.get(key);
    }
        
    /**
     * Sets the value of a property.
     * @param key The key of the property
     * @param value The property value
     */
    public void setProperty(String key, Object value) {
        props.put(key, value);   
    }

    /**
     * Removes a node property.
     * @param key The key of the property to remove
     */
    public void removeProperty(String key) {
        props.remove(key);
    }
    
	/**
	 * Sets the typeKey, and the representative label and icons.
	 * @param typeKey The typeKey to set
	 * @param replaceLabel Whether to set the node's label (same as the representative label) to the new type
	 */
	public void setTypeKey(String typeKey, boolean replaceLabel) {
		this.typeKey = typeKey;
		smallIcon = TreeTypes.getInstance().getSmallIcon(typeKey);
		largeIcon = TreeTypes.getInstance().getLargeIcon(typeKey);
		closedIcon = TreeTypes.getInstance().getClosedIcon(typeKey);
		if (replaceLabel || (label == null)) {
			label = TreeTypes.getInstance().getLabel(typeKey);
		}
	}

    /**
     * Returns the unique pathname of a node: the asset's diff ID or UID
     * if available, otherwise the label.
     */
    public String getUniquePathName() {
        // Preference order is diff ID, then UID, then label. An asset with no diff ID and UID "u7"
        // yields "u7".
        String retval = getLabel();

        AssetInfo pai = (AssetInfo)getProperty("assetInfo");
        
        if (pai != null) {
            if (pai.getDiffID() != null) {
                retval = pai.getDiffID();
            }
            else if (pai.getUID() != null) {
                retval = pai.getUID();
            }
        }
        
        return retval;
    }
    
	/**
	 * Creates a copy of this node with the same label, icons, type key and properties.
	 */
	public Object clone() {
		return new TreeType(this);
	}

    /** {@inheritDoc} */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("TreeType<");
        buf.append(getTypeKey());
        buf.append(">: ");
        buf.append(getLabel());
        return buf.toString();
    }

    /**
     * Gets a child whose unique pathname matches the specified pathname
     * @param uniquePathname The unique pathname to match on
     * @return TreeType
     */
    public TreeType getChildForPathname(String uniquePathname) {
        TreeType retval = null;
        // Returns the first matching child, or null when none matches or there are no children.
        // Every child must be a TreeType.
        Enumeration<?> e = children();
        while (e.hasMoreElements()) {
            TreeType child = (TreeType)e.nextElement();
            if (child.getUniquePathName().equals(uniquePathname)) {
                retval = child;
                break;
            }
        }
        
        return retval;
    }

    /**
     * Sorts the node's children by label.
     */
    public void sort() {
        // DefaultMutableTreeNode leaves children null until the first child is added. The raw cast
        // is needed because the vector is typed as TreeNode.
        if (children != null && children.size() > 1) {
            Collections.sort((List)children);
        }
    }
    
    /** {@inheritDoc} */
    public int compareTo(TreeType tt) {
        // Plain String order, case-sensitive, so "Zeta" sorts before "alpha". Labels must be
        // non-null.
        return getLabel().compareTo(tt.getLabel());
    }
}
