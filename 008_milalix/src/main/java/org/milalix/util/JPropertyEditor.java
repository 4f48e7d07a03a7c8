package org.milalix.util;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.milalix.databinding.JPropertySheetPropertySetter;

import com.l2fprod.common.propertysheet.PropertySheetPanel;

/**
 * Shows and edits the properties of a bean in a property sheet; edits are
 * written back to the bean.
 */
public class JPropertyEditor extends JPanel {

    private final PropertySheetPanel sheet = new PropertySheetPanel();

    public JPropertyEditor() {
        super(new BorderLayout());
        add(sheet, BorderLayout.CENTER);
    }

    public void setBean(Object bean) {
        if (bean != null) {
            JPropertySheetPropertySetter.setPropertySheetContent(bean, sheet);
        }
    }
}
