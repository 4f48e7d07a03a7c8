/*
 * Provides a syntax-highlighting editor pane on top of RSyntaxTextArea. Class setup registers a
 * bundled font on Windows and loads a light and a dark theme. Each instance picks a theme through
 * isDarkTheme, which reads a system property, then a value stored through DBManager, and otherwise
 * defaults to false. Document edits call setModified, which drives save and search buttons that
 * the surrounding UI supplies through setters and that the key bindings click. A theme change is
 * applied, persisted, and sent on the Bus as CODE_THEME_CHANGE so other open editors switch too.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.framework.DBManager;
import com.lannobex.portalspy.milalix.TextEvents;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.util.EnumSet;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.fife.rsta.ac.LanguageSupportFactory;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.RTextScrollPane;

public class CodeEditor extends RSyntaxTextArea implements BusListener {
  
  private final static Log LOG = LogFactory.getLog(CodeEditor.class);

  private final static String SPELLCHECK_DICTIONARY = "english_dic.zip";
  
  private static final String LIGHT_THEME_PATH = "com/lannobex/portalspy/config/codetheme/idea.xml";
  private static Theme LIGHT_THEME; 
  
  private static final String DARK_THEME_PATH = "com/lannobex/portalspy/config/codetheme/dark.xml";
  private static Theme DARK_THEME;
  
  /**
   * One key serves as the system property name, the DBManager key and the bus event argument name.
   */
  private static final String USE_DARK = "siterise.useDarkCodeTheme";
  
  private final static String FONT_PATH = "com/lannobex/portalspy/fonts/";
  /**
   * Only the first entry becomes BASE_FONT; any further entries are only registered.
   */
  private final static String[] FONT_FILES = {
    "SourceCodePro-Regular.ttf"
  };
  
  private final static EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet.of(
      BusEvent.Type.CODE_THEME_CHANGE
      );
  
  /**
   * Stays null off Windows or when font loading fails, and the editor then keeps the theme's font.
   */
  private static Font BASE_FONT;
  
  static {
    
    try {
      if(System.getProperty("os.name").contains("Windows")) {

        boolean first = true;
        for(String fontFile : FONT_FILES) {
          InputStream is = CodeEditor.class.getClassLoader().getResourceAsStream(FONT_PATH + fontFile);
          Font f = Font.createFont(Font.TRUETYPE_FONT, is);
          GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(f);

          if(first) {
            BASE_FONT = f;
            first = false;
          }
          is.close();
        }
      }

      // Themes load on every OS; they share the try with the font code, and any exception there is
      // only logged.
      DARK_THEME = Theme.load(CodeEditor.class.getClassLoader().getResourceAsStream(DARK_THEME_PATH));
      LIGHT_THEME = Theme.load(CodeEditor.class.getClassLoader().getResourceAsStream(LIGHT_THEME_PATH));

    }
    catch (Exception e) {
      LOG.error(e);
    }
    
  }
  
  /**
   * Selects the syntax style in setType; XSL and TEXTFILE have no case there and get plain text.
   */
  public enum Type {
    XML,
    PROPS,
    JSP,
    CSS,
    HTML,
    JS,
    XSL,
    TEXTFILE,
    JAVA,
    PHP,
    JSON,
    ANT
  }
  
  private Type type = Type.TEXTFILE;
  private String path;
  /**
   * These controls are created elsewhere; the editor only clicks, enables or returns them, and
   * each use in this class checks for null first.
   */
  private JButton saveButton;
  private JButton refreshButton;
  private JButton themeButton;
  private JToggleButton searchToggleButton;
  private JTextField searchTextField;
  /**
   * Set it true around programmatic text loads so they do not mark the editor modified.
   */
  private boolean ignoreDocChanges = false;
  
  //dark theme can be set by a sysprop at startup, or at runtime.
  //It will default to false;
  private Boolean darkTheme;
  
  public CodeEditor() {
    
    //apply the theme
    if(isDarkTheme()) {
      DARK_THEME.apply(this);
    }
    else {
      LIGHT_THEME.apply(this);
    }
    
    //this editor prefers SourceCodePro (on windows). Of course, if that font
    //can be loaded, it will take precedent over all other fonts.
    if(BASE_FONT != null) {
      // The size comes from the font the theme just set, so only the family and style are
      // replaced.
      setFont(BASE_FONT.deriveFont(Font.PLAIN, getFontSize()));
    }
    
    setCodeFoldingEnabled(true);
    
    //remove this component's popup menu
    setPopupMenu(null);
    
    // Inserts, removals and attribute changes all mark the editor modified unless ignoreDocChanges
    // is set.
    addDocumentListener(new DocumentListener() {

      public void insertUpdate(DocumentEvent e) {

        //if the doc is being updated and the caller did not prevent
        //this event as an indication of the doc's modified status, then
        //assume the doc has been modified
        if(!ignoreDocChanges) {
          setModified(true);
        }
      }

      public void removeUpdate(DocumentEvent e) {

        if(!ignoreDocChanges) {
          setModified(true);
        }
      }

      public void changedUpdate(DocumentEvent e) {

        if(!ignoreDocChanges) {
          setModified(true);
        }
      }
    });
    
    LanguageSupportFactory.get().register(this);
    addKeyBindings();
    
    // Registered for CODE_THEME_CHANGE so a theme switch made in another editor reaches this one.
    Bus.getInstance().addListener(this);
    
    LOG.debug("CodeEditor font: " + getFont());
  }
  
  /**
   * Resolves once and caches the result in darkTheme. A system property wins, parsed so that only
   * "true" in any letter case gives true. Otherwise the stored value is read, and when none
   * exists, false is stored. For example, with no property and nothing stored, the result is
   * false, and both the store and the property now hold false.
   */
  public boolean isDarkTheme() {
    
    if(darkTheme == null) {
      String sysprop = System.getProperty(USE_DARK);
      
      if(sysprop != null) {
        darkTheme = Boolean.parseBoolean(sysprop);
      }
      else {
        try {
          darkTheme = (Boolean) DBManager.getInstance().retrieveObject(USE_DARK);
          if(darkTheme == null) {
            darkTheme = false;
            DBManager.getInstance().storeObject(USE_DARK, darkTheme);
          }
          
          // Copying the value into the property lets later editors in this JVM skip the DBManager
          // lookup.
          System.setProperty(USE_DARK, Boolean.toString(darkTheme));
        }
        catch(Exception e) {
          // On a storage error the result is false and nothing is written back.
          darkTheme = false;
          LOG.error(e);
        }
      }
    }
    return darkTheme;
  }
  
  public void setDarkTheme(boolean darkTheme) {
    
    // The unboxing comparison needs darkTheme to be non-null, which the constructor's isDarkTheme
    // call ensures.
    if(this.darkTheme != darkTheme) {
      
      if(darkTheme) {
        DARK_THEME.apply(this);
      } else {
        LIGHT_THEME.apply(this);
      }
      
      this.darkTheme = darkTheme;
      
      //applying a theme may change the font.
      //Force SourceCodePro if we can
      if(BASE_FONT != null) {
        setFont(BASE_FONT.deriveFont(Font.PLAIN, getFontSize()));
      }
      
      // Every editor that actually switches broadcasts once more; editors that already hold the
      // new value, including the sender, fail the check above, which ends the chain.
      try {
        System.setProperty(USE_DARK, Boolean.toString(darkTheme));
        DBManager.getInstance().storeObject(USE_DARK, darkTheme);
        
        //send a bus event so other code editors can change their theme too.
        BusEvent event = new BusEvent(BusEvent.Type.CODE_THEME_CHANGE);
        event.setArg(USE_DARK, darkTheme);
        Bus.getInstance().sendEvent(event);
      }
      catch (Exception e) {
        LOG.error(e);
      }
    }
  }


  /**
   * Each action only clicks a button supplied through the setters and does nothing while that
   * button is unset.
   */
  private void addKeyBindings() {

    InputMap im = getInputMap();
    ActionMap am = getActionMap();

    im.put(TextEvents.parseKeyStroke("C+F"), "sutro.code.search");
    am.put("sutro.code.search", new AbstractAction() {

      public void actionPerformed(ActionEvent e) {

        // Skipped when search is already open, so repeating the key does not close it.
        if(searchToggleButton != null && !searchToggleButton.isSelected()) {
          searchToggleButton.doClick();
        }
      }
    });

    im.put(TextEvents.parseKeyStroke("C+R"), "sutro.code.refresh");
    am.put("sutro.code.refresh", new AbstractAction() {

      public void actionPerformed(ActionEvent e) {

        if(refreshButton != null) {
          refreshButton.doClick();
        }
      }
    });


    im.put(TextEvents.parseKeyStroke("C+S"), "sutro.code.save");
    am.put("sutro.code.save", new AbstractAction() {

      public void actionPerformed(ActionEvent e) {

        if(saveButton != null) {
          saveButton.doClick();
        }
      }
    });
    
    // On macOS the "M+" strokes are bound to the same three actions in addition to the "C+" ones.
    if(System.getProperty("os.name").toLowerCase().startsWith("mac")) {
      im.put(TextEvents.parseKeyStroke("M+F"), "sutro.code.search");
      im.put(TextEvents.parseKeyStroke("M+R"), "sutro.code.refresh");
      im.put(TextEvents.parseKeyStroke("M+S"), "sutro.code.save");
    }
  }
  

  public Type getType() {
    
    return type;
  }
  
  public void setType(Type type) {
    
    // A null or unchanged type leaves the syntax style alone, but the assignment below still runs,
    // so setType(null) makes getType return null.
    if(type != null && !type.equals(this.type)) {
      
      switch(type) {
        
        case JSP: {
          setSyntaxEditingStyle("text/jsp");
          break;
        }
        case ANT: {
          setSyntaxEditingStyle("text/ant");
          break;
        }
        case XML: {
          setSyntaxEditingStyle("text/xml");
          break;
        }
        case PROPS: {
          setSyntaxEditingStyle("text/properties");
          break;
        }
        case HTML: {
          setSyntaxEditingStyle("text/html");
          break;
        }
        case JSON: {
          setSyntaxEditingStyle("text/json");
          break;
        }
        case PHP: {
          setSyntaxEditingStyle("text/php");
          break;
        }
        case CSS: {
          setSyntaxEditingStyle("text/css");
          break;
        }
        case JAVA: {
          setSyntaxEditingStyle("text/java");
          break;
        }
        case JS: {
          setSyntaxEditingStyle("text/javascript");
          break;
        }
        default: {
          setSyntaxEditingStyle("text/plain");
          break;
        }
      }
    }
    
    this.type = type;
  }
  
  
  public void setIgnoreDocChanges(boolean ignoreDocChanges) {

    this.ignoreDocChanges = ignoreDocChanges;
  }
  
  
  /**
   * Every call publishes CODE_CHANGE with this editor as its argument, even when the path is
   * unchanged.
   */
  public void setPath(String path) {
    
    LOG.debug("invoked");
    this.path = path;
    
    Bus.getInstance().sendEvent(BusEvent.Type.CODE_CHANGE, "codeChange", this);
  }
  
  
  public String getPath() {
    
    return path;
  }
  
  
  /**
   * The value lives on the current Document as its "tabSize" property, so setDocument with a new
   * document drops it.
   */
  public void setTabSize(int ts) {
    
    getDocument().putProperty("tabSize", ts);
  }
  

  public int getTabSize() {
  
    return (Integer) getDocument().getProperty("tabSize");
  }
  
  
  public void setFontSize(float size) {
    
    // Keeps the family and style and changes only the point size.
    Font newfont = getFont().deriveFont(size);
    setFont(newfont);
  }
  
  
  public float getFontSize() {
    
    return getFont().getSize2D();
  }
  
  
  /**
   * Listeners go on the current Document only; a later setDocument would not carry them over.
   */
  public void addDocumentListener(DocumentListener listener) {
    
    getDocument().addDocumentListener(listener);
  }
  
  public void removeDocumentListener(DocumentListener listener) {
    
    getDocument().removeDocumentListener(listener);
  }
  
  public void setRefreshButton(JButton refreshButton) {
    
    this.refreshButton = refreshButton;
  }
  
  public void setSearchToggleButton(JToggleButton searchToggleButton) {
    
    this.searchToggleButton = searchToggleButton;
  }
  
  public void setSaveButton(JButton saveButton) {
    
    this.saveButton = saveButton;
  }
  
  public void setThemeButton(JButton themeButton) {
    
    this.themeButton = themeButton;
  }
  
  public void setSearchTextField(JTextField searchTextField) {
    
    this.searchTextField = searchTextField;
  }
  
  public JButton getThemeButton() {
    
    return themeButton;
  }
  
  public JButton getSaveButton() {
    
    return saveButton;
  }
  
  public JButton getRefreshButton() {
    
    return refreshButton;
  }
  
  public JToggleButton getSearchToggleButton() {
    
    return searchToggleButton;
  }
  
  public JTextField getSearchTextField() {
    
    return searchTextField;
  }
  
  /**
   * For example, an edit in a read-only editor gives setModified(true), which disables save
   * because isEditable is false, and also closes an open search.
   */
  public void setModified(boolean modified) {
    
    //If this CodeEditor is modfied, then the save button
    //is enabled only if the file is not read only. If this
    //CodeEditor is unmodifed, disable the save button.
    if(saveButton != null) {
      saveButton.setEnabled(modified && isEditable());
    }
    
    //if the document has been modified and the search field is visible,
    //hide it (toggle it off... like we're clicking the toggle button)
    if(modified && searchToggleButton != null && searchToggleButton.isSelected()) {
      searchToggleButton.doClick();
    }
  }

  public EnumSet<BusEvent.Type> listenForEvents() {

    return SUPPORTED_EVENTS;
  }

  public boolean listenOnEDT() {

    return true;
  }

  public void handleEvent(BusEvent event) {

    // The argument is unboxed, so the event must carry a Boolean under USE_DARK.
    setDarkTheme((Boolean) event.getArg(CodeEditor.USE_DARK));
  }
  
  /**
   * Demo: configures log4j, registers four font files, and shows a JSP-mode editor with tab size 3
   * in a scroll pane with line numbers.
   */
  public static void main(String[] args) throws Exception {
    
    PropertyConfigurator.configure(CodeEditor.class.getClassLoader().getResource("com/lannobex/portalspy/config/log/log4j.properties"));
    
    Font baseFont = Font.createFont(Font.TRUETYPE_FONT, new File("/Users/exampleuser/dev/project/portalspy/resources/com/lannobex/portalspy/fonts/DejaVuSansMono.ttf"));
    
    Font boldFont = Font.createFont(Font.TRUETYPE_FONT, new File("/Users/exampleuser/dev/project/portalspy/resources/com/lannobex/portalspy/fonts/DejaVuSansMono-Bold.ttf"));
    Font boldItalicFont = Font.createFont(Font.TRUETYPE_FONT, new File("/Users/exampleuser/dev/project/portalspy/resources/com/lannobex/portalspy/fonts/DejaVuSansMono-BoldOblique.ttf"));
    Font italicFont = Font.createFont(Font.TRUETYPE_FONT, new File("/Users/exampleuser/dev/project/portalspy/resources/com/lannobex/portalspy/fonts/DejaVuSansMono-Oblique.ttf"));
    
    System.out.println(baseFont);
    GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(baseFont);
    GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(boldFont);
    GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(boldItalicFont);
    GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(italicFont);
    
    
    JFrame f = new JFrame();

    final CodeEditor ce = new CodeEditor();
    ce.setTabSize(3);
    ce.setAntiAliasingEnabled(true);
    ce.setType(Type.JSP);
    // Set after construction, so this font replaces BASE_FONT and the theme's font.
    ce.setFont(baseFont.deriveFont(Font.PLAIN, 12f));
    ce.setAntiAliasingEnabled(true);

    System.out.println(ce.getFont().getFontName());

    // setText fires the document listener, but with no save or search button set, setModified
    // changes nothing.
    ce.setText(FileUtils.textFileToString("/Users/exampleuser/Desktop/component.xml"));
    f.getContentPane().add(new RTextScrollPane(ce, true));
    f.setSize(500, 600);
    f.setLocationRelativeTo(null);
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    f.setVisible(true);
  }
}
