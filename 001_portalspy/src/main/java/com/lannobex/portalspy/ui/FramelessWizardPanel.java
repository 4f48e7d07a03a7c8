/*
 * A wizard panel whose tabbed panes ask the parent SwiX frame before switching tabs. Any
 * JTabbedPane added to it gets a selection model that runs a wizardChange command naming the
 * wizard type, the current tab and the requested tab, and moves only when the command allows it.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.framework.Constants;

import java.awt.Component;

import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.framework.AbstractFrame;
import org.milalix.framework.SwiXComponent;

/**
 * <p>Title: FramelessWizardPanel</p>
 *
 */
public class FramelessWizardPanel 
  extends JPanel
  implements SwiXComponent {

  private static final Log LOG = LogFactory.getLog(FramelessWizardPanel.class);
	
  /**
   * The parent swix frame
   */
  private AbstractFrame swixFrame;
  
  private Constants.Wizard type;

  public FramelessWizardPanel() {

    LOG.debug("FramelessWizardPanel invoked");

  }  

  protected void addImpl(Component comp, Object constraints, int index) {

    super.addImpl(comp, constraints, index);

    // The model is swapped whenever a tab pane is added, so no other setup is needed.
    if (comp instanceof JTabbedPane) {

      ((JTabbedPane)comp).setModel(new FramelessTabPaneModel());

    }

  }

  /**
   * @return the parentFrame
   */
  public AbstractFrame getParentFrame() {
    return this.swixFrame;
  }

  /**
   * @param swixFrame the parentFrame to set
   */
  public void setParentFrame(AbstractFrame swixFrame) {
    this.swixFrame = swixFrame;
  }  

  /**
   * @return the type
   */
  public Constants.Wizard getType() {
    return this.type;
  }

  /**
   * @param type the type to set
   */
  public void setType(Constants.Wizard type) {
    this.type = type;
  }

  class FramelessTabPaneModel
    extends DefaultSingleSelectionModel {
	
    public FramelessTabPaneModel() {
      super();
    }

    public void setSelectedIndex(int newTab) {
      Constants.Wizard type = FramelessWizardPanel.this.getType();
      AbstractFrame swixFrame = FramelessWizardPanel.this.getParentFrame();
      int tab = this.getSelectedIndex();
      LOG.debug("setSelectedIndex invoked with selected tab " + tab + " and new tab " + newTab);
      // Reselecting the current tab is ignored without consulting the frame.
      if (newTab == tab) {
        LOG.debug("Current tab selected. Vetoing.");
        return;
      }
      // With no parent frame set, the selection never changes.
      if (swixFrame != null) {
        // Example: wizard type X on tab 0 asking for tab 2 runs
        // wizardChange(Constants.Wizard.X,0,2).
        int ret = swixFrame.executeCommand("wizardChange(" + 
                                           "Constants.Wizard." + type + "," +
                                           tab + "," +
                                           newTab + 
                                           ")");
        // A result of -1 or lower vetoes the switch; zero or above lets it proceed.
        if (ret <= -1) {
          return;
        }      
        LOG.debug("Changing tab from " + tab + " to " + newTab);
        super.setSelectedIndex(newTab);
      }        
    }
  }  
}
