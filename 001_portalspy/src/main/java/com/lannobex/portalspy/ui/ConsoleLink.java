/*
 * A hyperlink drawn in black that turns to the international orange colour while the mouse rolls
 * over it.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.framework.Constants;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Action;

import org.jdesktop.swingx.JXHyperlink;

/**
 * <p>Title: ConsoleLink</p>
 *
 */
public class ConsoleLink
  extends JXHyperlink {
  public ConsoleLink() {
    
    this.init();
    
  }

  public ConsoleLink(Action action) {
    super(action);
    this.init();
  }
  
  private void init() {
    
    this.setForeground(Color.black);
    
  }
  
  /**
   * The colour is chosen from the model's rollover flag on each repaint, so it follows the hover
   * state.
   */
  public void paintComponent(Graphics g) {
    if (this.getModel().isRollover()) {
      this.setForeground(Constants.INTERNATIONAL_ORANGE);
    } else {
      this.setForeground(Color.black);
    }
    super.paintComponent(g);
  }

}
