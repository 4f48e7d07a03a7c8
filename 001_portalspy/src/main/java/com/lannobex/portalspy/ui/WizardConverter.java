/*
 * Converts a SwixML attribute into a Constants.Wizard constant. The attribute text must match a
 * constant name exactly, or Enum.valueOf throws IllegalArgumentException.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.framework.Constants;

import org.jdom.Attribute;
import org.swixml.Converter;
import org.swixml.Localizer;

public class WizardConverter implements Converter {
    
    public Object convert(Class type, Attribute attr, Localizer lz) throws Exception {
        String wizardID = attr.getValue();
        return Constants.Wizard.valueOf(wizardID);
    }

    public Class convertsTo() {
        return Constants.Wizard.class;
    }
    
}
