package org.milalix.databinding;

import javax.swing.JComponent;

import org.apache.commons.jxpath.JXPathContext;
import org.milalix.framework.SwiXMLEngine;
import org.milalix.framework.SwiXRequest;

/**
 * Default processing: nothing to initialise, null values and requests not
 * handled.
 */
public abstract class AbstractPropertySetter implements PropertySetter {

    public void init(JComponent component, SwiXMLEngine engine) {
    }

    public boolean setNullProperty(JComponent component, JXPathContext jxpathContext) {
        return false;
    }

    public boolean setProperty(JComponent component, SwiXRequest request, Object data) {
        return false;
    }

    public abstract void setProperty(JComponent component, Object data);

    public abstract boolean isCompatible(JComponent component);
}
