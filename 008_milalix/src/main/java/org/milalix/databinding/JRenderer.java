package org.milalix.databinding;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Wraps the real renderer (or editor) of a widget: the value is handed on
 * unchanged and shown as tool tip, so that long cells stay readable.
 */
public abstract class JRenderer {

    private Object realRenderer;

    /**
     * Installs this renderer on the widget.
     */
    public void setRenderer(JComponent jc) {
        setRenderer(jc, this);
    }

    public abstract void setRenderer(JComponent jc, JRenderer renderer);

    /**
     * Keeps the renderer that does the real work, once.
     */
    protected void initRealRenderer(Class type, Object defaultRenderer) {
        if (realRenderer == null && type.isInstance(defaultRenderer)) {
            realRenderer = defaultRenderer;
        }
    }

    protected Object getRealRenderer(Object value) {
        return realRenderer;
    }

    /**
     * @return the value the real renderer shows
     */
    protected Object getValue(JComponent renderer, Object value) {
        return value;
    }

    protected void setToolTip(JComponent renderer, Object value, Component result) {
        if (result instanceof JComponent) {
            ((JComponent) result).setToolTipText(value == null ? null : value.toString());
        }
    }
}
