package com.lannobex.portalspy.adapter.shared.static015;

import java.io.Serializable;

/**
 * One configuration property of a server and its value.
 */
public class ConfigInfo
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String propertyName;
    private final String value;

    public ConfigInfo(String propertyName, String value)
    {
        this.propertyName = propertyName;
        this.value = value;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    public String getValue()
    {
        return value;
    }
}
