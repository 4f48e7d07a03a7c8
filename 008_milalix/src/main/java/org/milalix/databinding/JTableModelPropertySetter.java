/*
 * Binds data to a JTableModel component. A Number becomes that many empty rows through
 * setOriginNumber. Any other value becomes the row array from SwiXUtil.getValues, passed to
 * setOriginData.
 */
package org.milalix.databinding;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.util.SwiXUtil;

public class JTableModelPropertySetter extends AbstractPropertySetter {
    
    private static Log log = LogFactory.getLog(JTableModelPropertySetter.class);
    
    public void setProperty(JComponent component, Object data) {
        if (isCompatible(component)){
            JTableModel jtm = (JTableModel)component;
            // Fractions are dropped by intValue, so 2.7 gives 2 rows.
            if (data instanceof Number){
                int n = ((Number)data).intValue();
                jtm.setOriginNumber(n);
            } else {
                Object[] datatab = SwiXUtil.getValues(data);
                jtm.setOriginData(datatab);
            }
        }
        else{
            log.error("JTableModelPropertySetter: Error: "+component.getName()+ " is not a JTableModel" );
        }
    }

    public boolean isCompatible(JComponent component) {
        return component instanceof JTableModel;
    }

}
