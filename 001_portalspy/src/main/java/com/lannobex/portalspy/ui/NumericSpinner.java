/*
 * Provides an integer spinner whose bounds and step are read and written as plain ints through its
 * SpinnerNumberModel.
 */
package com.lannobex.portalspy.ui;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class NumericSpinner extends JSpinner {

  public NumericSpinner() {
    // Starts at 5 with a minimum of 1, no upper bound and a step of 1.
    super(new SpinnerNumberModel(5, 1, null, 1));
  }

  public void setStepSize(int stepSize) {
    ((SpinnerNumberModel) this.getModel()).setStepSize(stepSize);
  }

  public int getStepSize() {
    return ((SpinnerNumberModel) this.getModel()).getStepSize().intValue();
  }

  public void setMinimum(int minimum) {
    ((SpinnerNumberModel) this.getModel()).setMinimum(minimum);
  }

  public int getMinimum() {
    return ((Number) ((SpinnerNumberModel) this.getModel()).getMinimum()).intValue();
  }

  public void setMaximum(int maximum) {
    ((SpinnerNumberModel) this.getModel()).setMaximum(maximum);
  }

  public int getMaximum() {
    return ((Number) ((SpinnerNumberModel) this.getModel()).getMaximum()).intValue();
  }

}
