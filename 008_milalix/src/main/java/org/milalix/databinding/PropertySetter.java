package org.milalix.databinding;

import javax.swing.JComponent;

import org.apache.commons.jxpath.JXPathContext;
import org.milalix.framework.SwiXMLEngine;
import org.milalix.framework.SwiXRequest;

/**
 * Pushes data to a kind of widget. The engine uses the first registered
 * setter compatible with a widget.
 */
public interface PropertySetter {

    boolean isCompatible(JComponent component);

    /** Once, after the widget is rendered. */
    void init(JComponent component, SwiXMLEngine engine);

    /** The bound value (not null). */
    void setProperty(JComponent component, Object data);

    /** The binding selects nothing; false when not handled. */
    boolean setNullProperty(JComponent component, JXPathContext jxpathContext);

    /** A request pushed by the frame; false when not handled. */
    boolean setProperty(JComponent component, SwiXRequest request, Object data);
}
