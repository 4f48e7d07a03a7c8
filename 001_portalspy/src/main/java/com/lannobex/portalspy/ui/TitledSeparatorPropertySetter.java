/*
 * Lets the data-binding framework push values into a TitledSeparator as its text. The text is the
 * value's toString, and it is cleared when the bound value is null.
 */
package com.lannobex.portalspy.ui;

import javax.swing.JComponent;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.databinding.AbstractPropertySetter;

public class TitledSeparatorPropertySetter extends AbstractPropertySetter {
    private static final Log LOG = LogFactory.getLog(TitledSeparatorPropertySetter.class);
    
    @Override
    public boolean setNullProperty(JComponent jc, JXPathContext jxpathContext) {
        // When the superclass does not handle the null value, the text is set to empty. Either way
        // the null is reported as handled.
        if (!super.setNullProperty(jc, jxpathContext)) {
            setProperty(jc, "");
        }
        return true;
    }
        
    public void setProperty(JComponent component, Object data) {
        // Components of any other type are left untouched and the mismatch is only logged.
        if (isCompatible(component)) {
            TitledSeparator ts = (TitledSeparator) component;
            String sData = data.toString();
            ts.setText(sData);
        }
        else {
            LOG.error("TitledSeparatorSetter Error: " + component.getName() + " is not an TitledSeparator");
        }
    }
        
    public boolean isCompatible(JComponent component) {
        return component instanceof TitledSeparator;
    }
}
