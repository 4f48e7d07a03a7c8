package com.lannobex.portalspy.adapter.shared.static015;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean to hold information about an asset.
 */
public class AssetInfo
    implements Serializable, Comparable, Cloneable,
        UniquelyIdentifiable
{

    /**
     * Key name only; nothing in this class reads it.
     */
    public static final String ASSET_INFO = "assetInfo";

    private static final long serialVersionUID = 1L;

    /**
     * Only uid takes part in equals and hashCode, while compareTo uses only title. Two assets with
     * the same title can compare as 0 yet not be equal.
     */
    private String type, title, desc, uid, diffID, displayURL;
    private FileInfo primaryFile;
    private PortletInfo portletInfo;
    /**
     * Starts as an empty list so addChild works before setChildren is ever called.
     */
    private List children = new ArrayList();
    private boolean exportable = false;
    private boolean cloneable = false;
    private boolean deleteable = false;
    private boolean expirable = false;
    private boolean system = false;

    /**
     * @return the uid
     */
    public String getUID() {
        return uid;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the desc
     */
    public String getDesc() {
        return desc;
    }

    /**
     * @param uid
     *            the uid to set
     */
    public void setUID(String uid) {
      this.uid = uid;
    }

    /**
     * @return the diffID
     */
    public String getDiffID() {
      return diffID;
    }

    /**
     * @param diffID
     *            the diffID to set
     */
    public void setDiffID(String diffID) {
        this.diffID = diffID;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param desc
     *            the desc to set
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * @return the primaryFile
     */
    public FileInfo getPrimaryFile() {
        return primaryFile;
    }

    /**
     * @param primaryFile
     *            the primaryFile to set
     */
    public void setPrimaryFile(FileInfo primaryFile) {
        this.primaryFile = primaryFile;
    }

    public void addChild(Object child) {
        children.add(child);
    }

    /**
     * Set the list of child objects
     *
     * @param children
     */
    public void setChildren(List children) {
        // Keeps the given list itself, not a copy. Later addChild calls append to the caller's
        // list, and a null list makes addChild throw NullPointerException.
        this.children = children;
	     }

    /**
     * @return the list of children
     */
    public List getChildren() {
        return children;
    }

    /**
     * @return the portletInfo
     */
    public PortletInfo getPortletInfo() {
        return portletInfo;
    }

    /**
     * @param portletInfo
     *            the portletInfo to set
     */
    public void setPortletInfo(PortletInfo portletInfo) {
        this.portletInfo = portletInfo;
    }

    /**
     * @return <code>true</code> if the asset is exportable
     */
    public boolean isExportable() {
        return exportable;
    }

    /**
     * Set if the asset is exportable
     *
     * @param exportable
     *            <code>true</code> if the asset is exportable
     */
    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }

    /**
     * @return <code>true</code> if the asset can be deleted
     */
    public boolean isDeleteable() {
        return deleteable;
    }

    /**
     * Set if the asset can be deleted
     *
     * @param deleteable
     *            <code>true</code> if the asset can be deleted
     */
    public void setDeleteable(boolean deleteable) {
        this.deleteable = deleteable;
    }

    /**
     * @return <code>true</code> if the asset can be expired
     */
    public boolean isExpirable() {
        return expirable;
    }

    /**
     * Set if the asset can be expired
     *
     * @param expirable
     *            <code>true</code> if the asset can be expired
     */
    public void setExpirable(boolean expirable) {
        this.expirable = expirable;
    }

    /**
     *
     * @return true if it is cloneable
     */
    public boolean isCloneable()
    {
      return cloneable;
    }

    /**
     *
     * @param cloneable true if the asset can be cloned
     */
    public void setCloneable(boolean cloneable)
    {
      this.cloneable = cloneable;
    }

		/**
		 * @return display URL of asset
		 */
		public String getDisplayURL()
		{
			return displayURL;
		}

		/**
		 * @param displayURL setting the display URL
		 */
		public void setDisplayURL(String displayURL)
		{
			this.displayURL = displayURL;
		}

		// marking asset as system/hidden asset
		public boolean isSystem()
		{
		  return system;
		}

		public void setSystem(boolean system)
		{
		  this.system = system;
		}

    /**
     * Identity is the uid alone; title, type and all flags are ignored.
     */
    public boolean equals(Object o)
    {
      boolean equals = false;
      if (o instanceof AssetInfo)
      {
        equals = this.getUID().equals(((AssetInfo)o).getUID());
      }
      return equals;
    }

    /**
     * Matches equals by hashing only uid; a null uid hashes to 0.
     */
    public int hashCode()
    {
      return uid == null ? 0 : uid.hashCode();
    }

    /**
     * Orders by title, not by uid. Any object that is not an AssetInfo compares as 0.
     */
    public int compareTo(Object o)
    {
      int retval = 0;
      if (o instanceof AssetInfo)
      {
        retval = title.compareTo(((AssetInfo)o).getTitle());
      }
      return retval;
    }

  /**
   * super.clone() copies fields shallowly, so the clone shares primaryFile and portletInfo with
   * the original.
   */
  public Object clone() throws CloneNotSupportedException
  {
    AssetInfo clonedAsset = (AssetInfo) super.clone();
    // Only the children list is copied. Adding or removing on the clone leaves the original's list
    // alone, but the child objects are shared.
    clonedAsset.setChildren(new ArrayList(clonedAsset.getChildren())); // this one is a list

    return clonedAsset;
  }

  /**
   * Object.toString() prints the class name, '@' and the hex of hashCode(), which here comes from
   * uid. For uid "123" the hash is 48690 (0xbe32), so both printed objects show the same
   * "...AssetInfo@be32".
   */
  public static void main(String[] args) throws Exception
  {
    AssetInfo test = new AssetInfo();
    test.setUID("123");
    AssetInfo testCopy = (AssetInfo) test.clone();
    System.out.println(testCopy.getUID());
    System.out.println(test);
    System.out.println(testCopy);
  }



}
