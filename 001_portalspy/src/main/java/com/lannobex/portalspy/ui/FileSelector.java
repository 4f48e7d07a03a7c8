/*
 * A file chooser that filters by a comma-separated list of extensions, or picks only directories
 * when no list is given, and remembers the last directory through DBManager. The constructor
 * restores that directory; approveSelection saves it, runs the configured action command on the
 * parent frame, then completes the approval. The export dialog type becomes a save dialog with a
 * default file name.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.framework.DBManager;
import com.lannobex.portalspy.framework.Launcher;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.framework.AbstractFrame;
import org.milalix.framework.SwiXComponent;

/**
 * <p>Title: FileSelector</p>
 *
 */
public class FileSelector 
  extends JFileChooser
  implements SwiXComponent { 

  private static final Log LOG = LogFactory.getLog(FileSelector.class);

  private static final String LAST_DIRECTORY_KEY = "LastSelectedDir";  
 
  class ExtensionFilter extends FileFilter { 
    public boolean accept(File f) {
      // Directories always pass so the user can navigate; with no extension list every file
      // passes.
      return f.isDirectory() || extensions == null || checkExtensions(f);
    } 
    public String getDescription() {
      return description;
    }
  } 

  /**
   * Export object dialog type
   */
  private static final int EXPORT_DIALOG = 3;
  
  private String[] extensions;
  private String description;
  private String filename;
  private String actionCommand;
  
  /**
   * Our parent frame
   */
  private AbstractFrame parentFrame;
  
  public FileSelector() {

    this(null,null); 
    
  } 
  
  public FileSelector(String description) {

    this(null,description); 
    
  } 
  
  public FileSelector(String extensions,String description) { 
    
    // A null extension list switches the chooser to directories only and installs no filter.
    if (extensions != null) {
    
      this.setExtensions(extensions);
      this.setFileFilter(new ExtensionFilter());
      
    } else {
      
      this.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      
    }
      
    this.description = description;

    this.restoreCurrentDir();
    
  } 

  private void setExtensions(String extensions) { 
    if (extensions != null) {
      // Entries are split on commas and not trimmed: ".xml,.txt" yields ".xml" and ".txt".
      this.extensions = extensions.split(",");
    }
  }
  
  private boolean checkExtensions(File file) { 
    boolean retval = false;
    for (String ext:this.extensions) {
      // A suffix test on the lowercased name, so extensions must be lowercase to match; "A.XML"
      // matches ".xml".
      if (file.getName().toLowerCase().endsWith(ext)) {
        retval = true;
        break;
      }
    }
    return retval;
  }
  
  public void setDialogType(int type) {
    if (type == EXPORT_DIALOG) {
      // With no filename set, the export dialog preselects a file named export.res.
      String defaultfile = (this.filename != null) ? this.filename : "export.res";
      this.setSelectedFile(new File(defaultfile));
      super.setDialogType(JFileChooser.SAVE_DIALOG);
    } else {
      super.setDialogType(type);
    }
  }
  
  public String getFilename() {
    return this.filename;
  }
  
  public void setFilename(String filename) {
    this.filename = filename;
  }
  
  public String getDescription() {
    return this.description;
  }
  
  public void setDescription(String description) {
    this.description = description;
  }  

  
  /**
   * Method to get the command to execute on the SwiX frame
   * @return the actionCommand
   */
  public String getActionCommand() {
    return this.actionCommand;
  }

  /**
   * Method to set the command that will execute on the SwiX frame
   * @param actionCommand the actionCommand to set
   */
  public void setActionCommand(String actionCommand) {
    this.actionCommand = actionCommand;
  }
  
  public void setParentFrame(AbstractFrame parentFrame) {
    this.parentFrame = parentFrame;
  }
  
  public AbstractFrame getParentFrame() {
    return this.parentFrame;
  }
    
  /**
   * @{inheritDoc}
   */
  public void approveSelection() {
      
    this.saveCurrentDir();
    
    // The command is skipped when no command or parent frame is set, or while the main frame's XML
    // engine is refreshing; the directory is saved in every case.
    if (this.actionCommand != null && this.parentFrame != null
        && !Launcher.getMainFrame().getXmlEngine().isInRefreshment()) {
     
      this.parentFrame.executeCommand(this,this.actionCommand);
      
    }
    
    // The superclass call comes last, so the command runs before the dialog closes.
    super.approveSelection();
    
  }


  private void saveCurrentDir() {
    try {
      DBManager.getInstance().storeObject(LAST_DIRECTORY_KEY,this.getCurrentDirectory()); 
    } catch (Exception e) {
      LOG.error(e);
    }
  }

  private void restoreCurrentDir() {
    try {
      // A null stored value makes JFileChooser fall back to its default directory; any failure is
      // only logged.
      this.setCurrentDirectory((File)DBManager.getInstance().retrieveObject(LAST_DIRECTORY_KEY));
    } catch (Exception e) {
      LOG.error(e);
    }
  }

}
