/*
 * A data-binding setter that writes an Integer value into a NumericSpinner. It logs an error
 * instead when the target component is of another type.
 */
package com.lannobex.portalspy.ui;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.databinding.AbstractPropertySetter;

public class NumericSpinnerSetter extends AbstractPropertySetter {

  // ****************************************************************************************
  // Member vars
  // ****************************************************************************************

  private static final Log LOG = LogFactory.getLog(NumericSpinnerSetter.class);

  // ****************************************************************************************
  // Business methods
  // ****************************************************************************************

  @Override
  public void setProperty(JComponent component, Object data) {
    if (isCompatible(component)) {
      NumericSpinner spinner = (NumericSpinner) component;
      // The bound data must be an Integer; any other type fails this cast.
      Integer sData = (Integer) data;
      spinner.setValue(sData);
    } else {
      LOG.error("NumericSpinnerSetter Error: " + component.getName() + " is not a NumericSpinner");
    }
  }

  @Override
  public boolean isCompatible(JComponent component) {
    return (component instanceof NumericSpinner);
  }

}
