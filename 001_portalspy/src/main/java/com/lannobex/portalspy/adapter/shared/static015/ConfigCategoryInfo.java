package com.lannobex.portalspy.adapter.shared.static015;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A category of server configuration: iterates over its sub-categories ({@link ConfigCategoryInfo})
 * and properties ({@link ConfigInfo}).
 */
public class ConfigCategoryInfo
    implements Serializable, Iterable<Object>
{
    private static final long serialVersionUID = 1L;

    private final String categoryName;
    private final List<Object> items = new ArrayList<Object>();

    public ConfigCategoryInfo(String categoryName)
    {
        this.categoryName = categoryName;
    }

    public String getCategoryName()
    {
        return categoryName;
    }

    /** Adds a sub-category or a property. */
    public void add(Object item)
    {
        if (!(item instanceof ConfigCategoryInfo) && !(item instanceof ConfigInfo)) {
            throw new IllegalArgumentException("Not a ConfigCategoryInfo or ConfigInfo: " + item);
        }
        items.add(item);
    }

    public Iterator<Object> iterator()
    {
        return items.iterator();
    }
}
