/*
 * Serializable description of a portlet with identity, naming, type details, a user count and
 * free-form Properties, which toXML renders as one self-closing portletinfo element. Equality and
 * hashing use the UID and ordering uses the title, as in AssetInfo.
 */
package com.lannobex.portalspy.adapter.shared.static015;

import java.io.Serializable;
import java.util.Properties;

public class PortletInfo 
    implements Serializable, Comparable
{
    private static final long serialVersionUID = 1L;
    
    private String uid;

    private String kind;
    private String friendlyID;
    private String title;
    private String species;
    private String descriptor;
    private String type;

    private int numUsers = 0;
    
    /**
     * The getters for typeTitle and typeUID fall back to type when null, but toXML reads the
     * fields directly, so an unset value is omitted from the XML rather than replaced by type.
     */
    protected String typeTitle;
    protected String typeUID;
    /**
     * Starts empty; setProperties replaces the object itself, and getProperties hands out the live
     * object.
     */
    private Properties properties = new Properties();

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
    
    public String getUID() {
        return uid;
    }
    
    public void setUID(String uid) {
        this.uid = uid;
    }
    
    public String getKind() {
        return kind;
    }
    
    public void setKind(String kind) {
        this.kind = kind;
    }
    
    public String getFriendlyID() {
        return friendlyID;
    }
    
    public void setFriendlyID(String friendlyID) {
        this.friendlyID = friendlyID;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getSpecies() {
        return species;
    }
    
    public void setSpecies(String species) {
        this.species = species;
    }
    
    public String getDescriptor() {
        return descriptor;
    }
    
    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public int getNumUsers() {
        return numUsers;
    }
    
    public void setNumUsers(int numUsers) {
        this.numUsers = numUsers;
    }
    
    public String toXML() {
        StringBuffer sb = new StringBuffer();
        
        // Attributes with null values are left out; uid, kind and species skip XMLUtils.escapeTags
        // and go in as given. With only uid 'p1' set and numUsers 3 the result is <portletinfo
        // uid="p1" numUsers="3" />.
        sb.append("<portletinfo ");
        addAttribute("uid", getUID(), sb);
        addAttribute("kind", getKind(), sb);
        addAttribute("friendlyID", XMLUtils.escapeTags(getFriendlyID()), sb);
        addAttribute("title", XMLUtils.escapeTags(getTitle()), sb);
        addAttribute("species", getSpecies(), sb);
        addAttribute("descriptor", XMLUtils.escapeTags(getDescriptor()), sb);
        addAttribute("type", XMLUtils.escapeTags(getType()), sb);
        addAttribute("typeUID", XMLUtils.escapeTags(typeUID), sb);
        addAttribute("typeTitle", XMLUtils.escapeTags(typeTitle), sb);
        // numUsers is always written, since String.valueOf of an int is never null.
        addAttribute("numUsers", String.valueOf(getNumUsers()), sb);
        sb.append("/>");
        
        return sb.toString();
    }

    private static void addAttribute(String name, String value, StringBuffer buffer) {
        if (value != null) {
            // Each attribute ends with a space, which is why the element closes as ' />'.
            buffer.append(name).append("=\"").append(value).append("\" ");
        }
    }

    public String getTypeTitle() {
        return typeTitle == null ? getType() : typeTitle;
    }

    public void setTypeTitle(String type) {
        this.typeTitle = type;
    }

    public String getTypeUID() {
        return typeUID == null ? getType() : typeUID;
    }

    public void setTypeUID(String typeUID) {
        this.typeUID = typeUID;
    }

    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof PortletInfo) {
            equals = getUID().equals(((PortletInfo)o).getUID());
        }
        return equals;
    }

    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }
    
    /**
     * Returns 0 for anything that isn't a PortletInfo; otherwise compares getTitle() values with
     * case-sensitive String.compareTo.
     */
    public int compareTo(Object o) {
        int retval = 0;
        if (o instanceof PortletInfo) {
            retval = getTitle().compareTo(((PortletInfo)o).getTitle());
        }
        return retval;        
    }

}
