package com.lannobex.portalspy.adapter.shared.static015;

import java.io.Serializable;
import java.util.Properties;

public class PortletInfo implements Serializable, Comparable
{
    private static final long serialVersionUID = 1L;

    private String uid, kind, friendlyID, title, species, descriptor, type;
    /**
     * Defaults to 0 and is always written by toXML.
     */
    private int numUsers = 0;
    private Properties properties; // portlet asset properties
    /**
     * toXML writes this raw field, while getTypeUID falls back to type when it is null.
     */
    protected String typeUID; // portlet type store UID, if any
    protected String typeTitle; // portlet type Title

    public PortletInfo()
    {
        super();
        // Starts empty; setProperties can later replace it with any instance, including null.
        properties = new Properties();
    }

    public void setProperties(Properties properties)
    {
      this.properties = properties;
    }

    public Properties getProperties()
    {
      return properties;
    }

    /**
     * @return the uid
     */
    public String getUID()
    {
        return uid;
    }

    /**
     * @param uid
     *            the uid to set
     */
    public void setUID(String uid)
    {
        this.uid = uid;
    }

    /**
     * @return the kind (category)
     */
    public String getKind()
    {
        return kind;
    }

    /**
     * @param kind
     *            the kind to set
     */
    public void setKind(String kind)
    {
        this.kind = kind;
    }

    /**
     * @return the friendlyID
     */
    public String getFriendlyID()
    {
        return friendlyID;
    }

    /**
     * @param friendlyID
     *            the friendlyID to set
     */
    public void setFriendlyID(String friendlyID)
    {
        this.friendlyID = friendlyID;
    }

    /**
     * @return the title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * @return the species
     */
    public String getSpecies()
    {
        return species;
    }

    /**
     * @param species
     *            the species to set
     */
    public void setSpecies(String species)
    {
        this.species = species;
    }

    /**
     * @return the descriptor
     */
    public String getDescriptor()
    {
        return descriptor;
    }

    /**
     * @param descriptor
     *            the descriptor to set
     */
    public void setDescriptor(String descriptor)
    {
        this.descriptor = descriptor;
    }

    /**
     * @return the type
     */
    public String getType()
    {
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * @return the number of users that have this portlet on their view
     */
    public int getNumUsers()
    {
        return numUsers;
    }

    /**
     * @param numUsers
     *            the number of users that have this portlet on their view
     */
    public void setNumUsers(int numUsers)
    {
        this.numUsers = numUsers;
    }

    /**
     * @return XML representation of this object
     */
    public String toXML()
    {
        // uid, kind and species are written unescaped; the other text values go through
        // XMLUtils.escapeTags first.
        StringBuffer sb = new StringBuffer();
        sb.append("<portletinfo ");
        addAttribute("uid", getUID(), sb);
        addAttribute("kind", getKind(), sb);
        addAttribute("friendlyID", XMLUtils.escapeTags(getFriendlyID()), sb);
        addAttribute("title", XMLUtils.escapeTags(getTitle()), sb);
        addAttribute("species", getSpecies(), sb);
        addAttribute("descriptor", XMLUtils.escapeTags(getDescriptor()), sb);
        addAttribute("type", XMLUtils.escapeTags(getType()), sb);
        // Uses the raw fields, so the fallback to type in the getters does not apply here.
        addAttribute("typeUID", XMLUtils.escapeTags(typeUID), sb);
        addAttribute("typeTitle", XMLUtils.escapeTags(typeTitle), sb);
        addAttribute("numUsers", String.valueOf(getNumUsers()), sb);
        sb.append("/>");

        return sb.toString();
    }

    /**
     * Add an attribute to the buffer - name/value pair.
     *
     * @param name
     *            the name of the attribute
     * @param value
     *            the value of the attribute
     * @param buffer
     *            the buffer to add attribute to
     */
    private static void addAttribute(String name, String value,
            StringBuffer buffer)
    {
        // A null value omits the attribute entirely. Each pair ends in a space, so "uid" with "p1"
        // appends uid="p1" and the element closes as " />".
        if (value != null)
        {
            buffer.append(name).append("=\"").append(value)
            .append("\" ");
        }
    }

    public String getTypeTitle()
    {
      // Falls back to type while no type title has been set.
      return typeTitle == null ? getType() : typeTitle;
    }

    public void setTypeTitle(String typeTitle)
    {
        this.typeTitle = typeTitle;
    }

    public String getTypeUID()
    {
      // Falls back to type while no type UID has been set.
      return typeUID == null ? getType() : typeUID;
    }

    public void setTypeUID(String typeUID)
    {
      this.typeUID = typeUID;
    }

    /**
     * Identity is the uid alone, which keeps it consistent with hashCode.
     */
    public boolean equals(Object o)
    {
      boolean equals = false;
      if (o instanceof PortletInfo)
      {
        equals = this.getUID().equals(((PortletInfo)o).getUID());
      }
      return equals;
    }

    public int hashCode()
    {
      return uid == null ? 0 : uid.hashCode();
    }

    /**
     * Orders by title; any object that is not a PortletInfo compares as 0.
     */
    public int compareTo(Object o)
    {
      int retval = 0;
      if (o instanceof PortletInfo)
      {
        retval = getTitle().compareTo(((PortletInfo)o).getTitle());
      }
      return retval;
    }
}
