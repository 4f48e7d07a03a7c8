/*
 * Puts the string form of bound data into a text component and scrolls it to the start. When the
 * superclass does not handle a null value, the text is cleared.
 */
package org.milalix.databinding;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simply setText.
 */
public class JTextPropertySetter extends AbstractPropertySetter {

    private static Log log = LogFactory.getLog(JTextPropertySetter.class);

    public boolean setNullProperty(JComponent jc, JXPathContext jxpathContext) {
        if (!super.setNullProperty(jc, jxpathContext)) {
            // Fall back to an empty text
            setProperty(jc, ""); 
        }
        return true;
    }

    public void setProperty(JComponent component, Object data) {
        if (isCompatible(component)) {
            JTextComponent jtc = (JTextComponent) component;
            String sData = data.toString();
            jtc.setText(sData);
            // Moving the caret to 0 shows the start of long text rather than its end.
            jtc.setCaretPosition(0);
        } else {
            log.error("JTextPropertySetter Error: " + component.getName()
                    + " is not a JTextComponent");
        }
    }

    public boolean isCompatible(JComponent component) {
        return component instanceof JTextComponent;
    }

}
