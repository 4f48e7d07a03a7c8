package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.PropSetFileInfo;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.ServerResource;
import com.lannobex.portalspy.milalix.Events;
import com.lannobex.portalspy.tree.TreeType;
import com.lannobex.portalspy.versioning.VersionControlManager;

import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * <p>Title: CodePane</p>
 * <p>Description: Base class for all flat file text editors</p>
 *
 */
public abstract class CodePane extends JPanel implements SimpleFrameContent, BusListener {

  private static final Log LOG = LogFactory.getLog(CodePane.class);

  /**
   * The editor instance
   */
  private final CodeEditor editor = new CodeEditor();

  /**
   * A track of any runningWorker SwingWorker to prevent simultaneous runs
   */
  protected SwingWorker runningWorker;

  /**
   * The associated child frame in the desktop
   */
  protected SimpleInternalFrame frame;

  /**
   * The associated portal instance uid
   */
  protected String portalID;

  /**
   * The associated file info object
   */
  protected FileInfo fileInfo;

  /**
   * The key of this file type
   */
  protected String typeKey;

  /**
   * The tree type of the node which launched this tab
   */
  protected TreeType iconType;

  /**
   * The original text, sent along with the next text set event
   */
  private String originalText = null;

  /**
   * Creates a new CodePane object.
   */
  public CodePane() {
    super(new GridLayout(1, 1));
    add(new RTextScrollPane(editor, true));
    editor.setTabSize(3);
    Bus.getInstance().addListener(this);
  }

  /**
   * Parses the event unless it is a file refresh, then reloads the file
   * 
   *  @{inheritDoc}
   */
  public void handleEvent(BusEvent evt) {
    LOG.debug("CodePane received event type: " + evt.getType());
    // Only non-refresh events re-read the tree type, file info and portal ID. A file refresh
    // reloads using the values already held, and every handled event ends in a reload.
    if (!evt.getType().equals(BusEvent.Type.FILE_REFRESH)) parseEvent(evt);
    refresh();
  }

  /**
   * Toggle dark themes
   *
   */
  public void toggleTheme() {
    editor.setDarkTheme(!editor.isDarkTheme());
  }  

  /**
   * @{inheritDoc}
   */
  public boolean listenOnEDT() {
    return false;
  }   

  /**
   * @param evt
   */
  protected void parseEvent(BusEvent evt) {
    TreeType fileType = (TreeType)evt.getArg("treeType");
    fileInfo = (FileInfo)fileType.getProperty("fileInfo");
    portalID = (String) evt.getArg("uid");
    typeKey = fileType.getTypeKey();
    iconType = fileType;
  }

  /**
   * Indicate the saved text is available
   * 
   */
  protected void fireTextSetEvent(String text) {
    BusEvent event = new BusEvent(BusEvent.Type.TEXT_FILE_SET);
    event.setArg("treeType", iconType);
    event.setArg("text", text);
    // originalText is present only when setText found no version history for this node, so the
    // event carries it only in that case.
    if (originalText != null) event.setArg("originalText", originalText);
    Bus.getInstance().sendEvent(event);
    // Cleared after sending, so the original text goes out with the first save after a load and
    // not with later saves.
    originalText = null;
  }

  /**
   * @{inheritDoc}
   */
  public JTextComponent getTextComponent() {
    return editor;
  }

  /**
   * @{inheritDoc}
   */
  public void save() {

    // Check Licensed or Project Lock
    boolean unlocked = true;
    try {
      ServerResource sr = (ServerResource)ResourceManager.getInstance().getResource(portalID);
      // Only portal instance resources get the lock check; other resource types, or a failed
      // lookup, leave unlocked true.
      if (sr != null && sr instanceof com.lannobex.portalspy.resource.PortalInstanceResource) {
        unlocked = Events.lockCheck((PortalInstanceResource) sr);
      }
    } catch (ResourceException e) {
      LOG.warn(e);
    }

    if (unlocked) {

      // A still-running load or save is cancelled so its done() cannot replace the text being
      // saved. LOGO_OFF balances the LOGO_ON sent when that worker started.
      if (runningWorker != null) {
        if (runningWorker.isDone() == false) {
          LOG.debug("cancelling worker");
          runningWorker.cancel(true);
          Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);  
        }
      }

      SwingWorker worker = new SwingWorker<Object,Object>() {

        public String doInBackground() throws Exception {
          ServerResource sr = (ServerResource)ResourceManager.getInstance().getResource(portalID);
          String text = editor.getText();
          // Property sets are written through the portal instance adapter and fire no
          // TEXT_FILE_SET event; only plain text files announce the saved text.
          if (fileInfo instanceof PropSetFileInfo) {
            ((PortalInstanceResource)sr).getAdapter().setPropertiesSetFromText(fileInfo.getPath(), text);
          } else {
            try {
              sr.getAdapter().setTextFile(fileInfo.getPath(), text);
              CodePane.this.fireTextSetEvent(text);
            } catch (Exception e) {
              LOG.error(e);
              throw e;
            }
          }
          // The checksum covers the UTF-8 bytes, but the length stored below is the character
          // count. For "é", length is 1 while 2 bytes were hashed.
          ByteArrayInputStream bais = new ByteArrayInputStream(text.getBytes("UTF-8"));
          long checksum = FileUtils.generateChecksum(bais);
          fileInfo.setLength(text.length());
          fileInfo.setChecksum(checksum);
          // File info is updated only after the remote write returned, and the timestamp comes
          // from the local clock.
          fileInfo.setLastModified(System.currentTimeMillis());
          return null;
        }

        protected void done() {
          try {
            get(); //If exception propagate it
            editor.setModified(false);
            runningWorker = null;         
          } catch (Exception e) {
            LOG.error("Unable to save remote portal text file.", e);
          } finally {
            // The finally block runs on success, failure or cancellation alike, so the wait cursor
            // and read-only state never outlive the worker.
            Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
            editor.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            editor.setEditable(true);
          }
        }
      };
      runningWorker = worker;
      Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
      editor.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // The editor stays read-only while saving, so the text written is the text later marked
      // unmodified.
      editor.setEditable(false);
      worker.execute();
    }
  }

  /**
   * @{inheritDoc}
   */
  public void refresh() {
    if (runningWorker != null) {
      if (runningWorker.isDone() == false) {
        LOG.debug("cancelling worker");
        runningWorker.cancel(true);
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);  
      }
    }

    SwingWorker worker = new SwingWorker<String,Object>() {

      public String doInBackground() {
        String fileContents = "";
        try {
          ServerResource sr = (ServerResource)ResourceManager.getInstance().getResource(portalID);
          if (fileInfo instanceof PropSetFileInfo) {
            fileContents = ((PortalInstanceResource)sr).getAdapter().getPropertiesSetAsText(fileInfo.getPath());
          } else {
            fileContents = sr.getAdapter().getTextFile(fileInfo.getPath());
          }
        } catch (Exception e) {
          LOG.error("Unable to retreive remote portal text file.", e);
          // Rethrowing makes get() in done() fail, so setText is skipped and the editor keeps its
          // current contents.
          throw new RuntimeException(e);
        }
        return fileContents;
      }

      protected void done() {
        try {
          // done() runs on the event dispatch thread, so the editor is updated there.
          setText(get());
          runningWorker = null;
        } catch (Exception e) {
          LOG.error("Unable to retreive remote server text file.", e);
        } finally {
          Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);  
        }
      }
    };
    runningWorker = worker;
    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
    worker.execute();
  }

  /**
   * @{inheritDoc}
   */
  public void setModified(boolean modified) {
    editor.setModified(modified);
  }  

  /**
   * @{inheritDoc}
   */
  public String getText() {
    return editor.getText();
  }  

  /**
   * @{inheritDoc}
   */
  public void setText(String text) {

    // Suspend change events until setText is complete
    editor.setIgnoreDocChanges(true);

    // Set the file contents
    editor.setText(text);

    // Set the original text for diffing purposes
    if (!VersionControlManager.getInstance().hasHistory(iconType)) {
      // Without version history, the loaded text becomes the baseline sent with the next
      // TEXT_FILE_SET for diffing.
      originalText = text;
    }

    // Discard edits and clear text modified flags
    editor.discardAllEdits();
    // Clearing the undo history stops the user from undoing back into the previous file's
    // contents.
    editor.setModified(false);
    LOG.debug("Text length: " + editor.getText().length());

    // Reset the caret position
    editor.setCaretPosition(0);

    // Apply the file settings to the editor
    if (fileInfo != null & typeKey != null) {
      // File settings apply only after parseEvent has supplied both the file info and the type
      // key.
      editor.setEditable(!fileInfo.isReadOnly());
      try {
        // The key is upper-cased to match an enum constant, so "abc" is looked up as ABC. An
        // unknown key is logged and the editor keeps its previous type.
        editor.setType(CodeEditor.Type.valueOf(this.typeKey.toUpperCase()));
      } catch (IllegalArgumentException iae) {
        LOG.error(iae);
      }
      // the path announces the editor (CODE_CHANGE) to the structure trees, which show its type's outline
      editor.setPath(fileInfo.getPath());
      this.updateTitle();
    }

    // If search textbox has text, make replay search (e.g. refresh)
    JToggleButton searchToggleButton = editor.getSearchToggleButton();
    JTextField searchTextField = editor.getSearchTextField();

    if (searchToggleButton != null && searchTextField != null) {

      searchToggleButton.setVisible(true);
      // Re-running an active search refreshes its matches against the newly loaded text.
      if ((searchToggleButton.isSelected()) && (searchTextField.getText() != null) && (searchTextField.getText().length() > 0)) {
        searchTextField.getAction().actionPerformed(new ActionEvent(searchTextField,ActionEvent.ACTION_PERFORMED,searchTextField.getText()));
      }
    }

    // Ensure edit change events re-enabled
    editor.setIgnoreDocChanges(false);
  }

  /**
   * Sets the frame title to the resource name and the subtitle to the file name
   */
  public void updateTitle() {
    // Without a frame nothing is titled. If the resource lookup fails, the title becomes empty but
    // the subtitle is still set.
    if (frame != null) {
      String title = "";
      try {
        PortalResource pr = ResourceManager.getInstance().getResource(portalID);
        title = pr.getDisplayName();
      } catch (ResourceException pre) {
        LOG.error(pre);
      }
      frame.setTitle(title);
      frame.setSubtitle(fileInfo.getName());
    }
  }

  /**
   * @{inheritDoc}
   */
  public void setFrame(SimpleInternalFrame parent) {
    frame = parent;
  }  

  /**
   * @{inheritDoc}
   */
  public void setPortalID(String portalID) {
    this.portalID = portalID;
  }


}
