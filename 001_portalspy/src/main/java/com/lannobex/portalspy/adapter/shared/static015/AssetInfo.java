/*
 * Serializable value object describing one asset: identity, display text, capability flags, an
 * optional primary file and portlet description, and a list of children. Equality and hashing use
 * the UID while natural ordering uses the title, so a sorted set built on compareTo keeps one
 * entry per title even when UIDs differ. clone gives each copy its own children list but shares
 * the children themselves and the other referenced objects.
 */
package com.lannobex.portalspy.adapter.shared.static015;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AssetInfo 
    implements Serializable, Comparable, Cloneable, UniquelyIdentifiable
{
       public static final String ASSET_INFO = "assetInfo";
    
    private static final long serialVersionUID = 1L;
    
    // Basic info
    private String uid;
    private String type;
    private String title;
    private String desc;
    private String displayURL;

    private String diffID;
    /**
     * All capability flags, and system, start false, so a new asset allows nothing until a setter
     * enables it.
     */
    private boolean exportable = false;
    private boolean cloneable = false;
    private boolean deleteable = false;
    private boolean expirable = false;
    
    // Asset Data
    private FileInfo primaryFile;
    private PortletInfo portletInfo;
    /**
     * Starts as an empty list so addChild works on a new instance; its elements are untyped
     * Objects.
     */
    private List children = new ArrayList();
    private boolean system = false;


    public String getUID() {
        return uid;
    }
    
    public String getType() {
        return type;
    }
    
    public String getTitle() {
        return title;
    }
    public String getDesc() {
        return desc;
    }
    public void setUID(String uid) {
        this.uid = uid;
    }
    public String getDiffID() {
        return diffID;
    }
    public void setDiffID(String diffID) {
        this.diffID = diffID;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }
    public FileInfo getPrimaryFile() {
        return primaryFile;
    }
    public void setPrimaryFile(FileInfo primaryFile) {
        this.primaryFile = primaryFile;
    }
    
    public void addChild(Object child) {
        children.add(child);
    }
    /**
     * Stores the caller's list itself, so later changes to that list show up here; getChildren
     * likewise hands out the live list, and after setChildren(null) addChild throws
     * NullPointerException.
     */
    public void setChildren(List children) {
        this.children = children;
    }
    public List getChildren() {
        return children;
    }
    public PortletInfo getPortletInfo() {
        return portletInfo;
    }
    public void setPortletInfo(PortletInfo portletInfo) {
        this.portletInfo = portletInfo;
    }

    public boolean isExportable() {
        return exportable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }

    public boolean isDeleteable() {
        return deleteable;
    }

    public void setDeleteable(boolean deleteable) {
        this.deleteable = deleteable;
    }

    public boolean isExpirable() {
        return expirable;
    }

    public void setExpirable(boolean expirable) {
        this.expirable = expirable;
    }

    public boolean isCloneable() {
        return cloneable;
    }

    public void setCloneable(boolean cloneable) {
        this.cloneable = cloneable;
    }

    public String getDisplayURL() {
        return displayURL;
    }

    public void setDisplayURL(String displayURL) {
        this.displayURL = displayURL;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof AssetInfo) {
            equals = getUID().equals(((AssetInfo)o).getUID());
        }
        return equals;
    }

    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }
    
    /**
     * Returns 0 for anything that isn't an AssetInfo; otherwise orders by case-sensitive
     * String.compareTo on titles, so 'Zeta' sorts before 'alpha'.
     */
    public int compareTo(Object o) {
        int retval = 0;
        if (o instanceof AssetInfo) {
            retval = title.compareTo(((AssetInfo)o).getTitle());
        }
        return retval;        
    }

    public Object clone() throws CloneNotSupportedException 
    {
        AssetInfo clonedAsset = (AssetInfo)super.clone();
        // Object.clone copied the children reference, so without this new list both copies would
        // add to and remove from one shared list.
        clonedAsset.setChildren(new ArrayList(clonedAsset.getChildren()));
        return clonedAsset;
    }
    
    /**
     * Sets UID 123 on a new asset, clones it, and prints the copy's UID followed by both objects
     * using the default toString.
     */
    public static void main(String[] args) throws Exception
    {
        AssetInfo test = new AssetInfo();
        test.setUID("123");
        AssetInfo testCopy = (AssetInfo)test.clone();
        System.out.println(testCopy.getUID());
        System.out.println(test);
        System.out.println(testCopy);

    }
}
