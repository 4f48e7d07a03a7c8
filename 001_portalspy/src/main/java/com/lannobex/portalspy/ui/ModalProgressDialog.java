/*
 * Provides an application-modal progress dialog owned by the main frame. Its progress bar and
 * message label come from an XML layout that the main frame's SwiXML engine inserts into the
 * dialog, and the two widgets are then fetched from the frame's context by id. Callers update it
 * through the progress bar getter and the message setter, and must hide it themselves because the
 * window's close button does nothing.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.framework.Launcher;

import java.awt.Dialog;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.framework.IndependentFrame;
import org.milalix.framework.SwiXMLEngine;
import org.milalix.model.Context;

public class ModalProgressDialog extends JDialog {
  // ****************************************************************************************
  // Member vars
  // ****************************************************************************************

  private static final Log LOG = LogFactory.getLog(ModalProgressDialog.class);

  private static final String PROGBAR_ID = "modalProgBar";

  private static final String LABEL_ID = "modalMessage";

  private JProgressBar progbar;
  private JLabel messageLabel;

  // ****************************************************************************************
  // Constructor
  // ****************************************************************************************

  public ModalProgressDialog(String message) {
    // The main frame serves as owner and supplies the graphics configuration; APPLICATION_MODAL
    // blocks input to all of the application's other windows while the dialog is shown.
    super(Launcher.getMainFrame().getFrame(), "",
            Dialog.ModalityType.APPLICATION_MODAL,
            Launcher.getMainFrame().getFrame().getGraphicsConfiguration());

    try {
      IndependentFrame f = Launcher.getMainFrame();
      SwiXMLEngine engine = f.getXmlEngine();
      // Clears any entries left under the two ids before the layout is inserted into this dialog.
      engine.getIdMap().remove(PROGBAR_ID);
      engine.getIdMap().remove(LABEL_ID);
      engine.insert("com/lannobex/portalspy/milalix/gui/modalprogress.xml", this);
      Context ctx = f.getActualContext();
      this.progbar = (JProgressBar) ctx.getWidget(PROGBAR_ID);
      this.messageLabel = (JLabel) ctx.getWidget(LABEL_ID);

      if (message != null) {
        this.setMessage(message);
      }

    } catch (Exception e) {
      // Any failure is only logged. The dialog is still packed and placed, and the widget fields
      // may stay null.
      LOG.error(e);
    }

    this.pack();
    this.setLocationRelativeTo(Launcher.getMainFrame().getFrame());
    // Centered over the main frame, then moved 20 pixels up.
    this.setLocation(this.getX(), this.getY() - 20);
    // Closing the window does nothing, so the code that opened the dialog must hide or dispose it.
    this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
  }

  // ****************************************************************************************
  // Accessors
  // ****************************************************************************************

  public JProgressBar getProgBar() {
    return this.progbar;
  }

  public void setMessage(String message) {
    this.messageLabel.setText(message);
  }

  public String getMessage() {
    // Returns null when the label could not be found during construction.
    String retval = null;
    if (this.messageLabel != null) {
      retval = this.messageLabel.getText();
    }

    return retval;
  }

}
