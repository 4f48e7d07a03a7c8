/*
 * Converts a layout attribute to a Constants.Pane value by exact constant name; valueOf throws for
 * any unknown name.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.framework.Constants;

import org.jdom.Attribute;
import org.swixml.Converter;
import org.swixml.Localizer;

public class PaneConverter implements Converter {

  @Override
  public Object convert(Class type, Attribute attr, Localizer lz) throws Exception {
    String paneName = attr.getValue();
    return Constants.Pane.valueOf(paneName);
  }

  @Override
  public Class convertsTo() {
    return Constants.Pane.class;
  }

}
