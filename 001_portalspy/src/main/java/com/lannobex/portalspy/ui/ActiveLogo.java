/*
 * Shows a static logo that switches to an active image while at least one activation is
 * outstanding. LOGO_ON and LOGO_OFF events from the Bus call activate and deactivate, which keep a
 * reference count under refCountLock and change the icon only when the count crosses between zero
 * and one. A mouse click overrides the count, forcing it to zero or one. Icon changes are always
 * queued on the event thread, and while active the static image is painted beneath the active one.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EnumSet;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActiveLogo extends JLabel implements BusListener {

  private final static Log LOG = LogFactory.getLog(ActiveLogo.class);
  
  private final static EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet.of(
      BusEvent.Type.LOGO_ON,
      BusEvent.Type.LOGO_OFF
      );
  
  private ImageIcon staticLogo;
  private ImageIcon activeLogo;
  /**
   * Number of activations without a matching deactivation; above zero means the active icon is
   * shown.
   */
  private int refCount = 0;
  /**
   * Guards refCount, which the click handler, bus events and public callers all change.
   */
  private final Object refCountLock = new Object();
  /**
   * Reused by paintComponent so getInsets needs no new object on each paint.
   */
  private Insets insets = new Insets(0,0,0,0);
  
  public ActiveLogo() {
    super();
    
    this.setVerticalAlignment(JLabel.TOP);
    this.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e) {

        // A click discards the count rather than stepping it: with three pending LOGO_ON events
        // (refCount 3), one click returns to the static logo at 0, and the later LOGO_OFF events
        // are absorbed by the clamp in deactivate.
        synchronized(refCountLock) {
          if(refCount > 0) {
            setIcon(staticLogo);
            refCount = 0;
          }
          else {
            setIcon(activeLogo);
            refCount = 1;
          }
        }
      }
    });
    
    Bus.getInstance().addListener(this);
  }
  
  
  
  public void activate() {
    
    synchronized(refCountLock) {
      // Only the step from 0 to 1 swaps the icon; a second activate just raises the count to 2.
      if(++refCount == 1) {
        setIcon(activeLogo);
      }
    }
  }
  
  public void deactivate() {
    
    synchronized(refCountLock) {
      if(--refCount == 0) {
        setIcon(staticLogo);
      }
      // An unmatched deactivate takes the count from 0 to -1, which skips the icon change above
      // and is reset to 0 here.
      if(refCount < 0) {
        refCount = 0;
      }
    }
  }
  
  
  public boolean isActive() {
    
    synchronized(refCountLock) {
      return refCount > 0;
    }
  }
  
  
  @Override
  public void setIcon(final Icon icon) {
    // Queued even when already on the event thread, so getIcon right after this call may still
    // return the old icon.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ActiveLogo.super.setIcon(icon);
      }
    });
  }
  
  public void setStaticLogoPath(String path) {
    
    staticLogo = new ImageIcon(getClass().getClassLoader().getResource(path));
    // The new image is shown at once only if it matches the current state.
    if(!isActive()) {
      setIcon(staticLogo);
    }
  }
  
  public void setActiveLogoPath(String path) {
    
    activeLogo = new ImageIcon(getClass().getClassLoader().getResource(path));
    if(isActive()) {
      setIcon(activeLogo);
    }
  }
  
  
  @Override
  public void paintComponent(Graphics g) {
  
    // The static image is drawn first at the inset origin, and the label then paints its active
    // icon over it, so transparent parts of the active image show the static logo.
    if(isActive() && staticLogo != null) {
      Insets insets = getInsets(this.insets);
      g.drawImage(staticLogo.getImage(), insets.left, insets.top, this);
    }
    super.paintComponent(g);
  }

  @Override
  public EnumSet<BusEvent.Type> listenForEvents() {

    return SUPPORTED_EVENTS;
  }

  @Override
  public boolean listenOnEDT() {

    return true;
  }

  @Override
  public void handleEvent(BusEvent event) {

    // Only the two subscribed types are handled; any other type does nothing.
    switch(event.getType()) {
      
      case LOGO_ON: 
      {
        activate();
        break;
      }
      case LOGO_OFF:
      {
        deactivate();
        break;
      }
    }
  }
  
  public static void main(String[] args) throws Exception {
    
    //to use Synthetica, the look and feel must be registered
    String[] li = new String[] {
      "Licensee=Example Licensee",
      "LicenseRegistrationNumber=REGISTRATION_NUMBER",
      "Product=Synthetica",
      "LicenseType=Small Business License",
      "ExpireDate=--.--.----",
      "MaxVersion=2.17.999"
    };
    UIManager.put("Synthetica.license.info", li);
    UIManager.put("Synthetica.license.key", "SYNTHETICA_LICENSE_KEY");
    
    String[] li2 = new String[] {
        "Licensee=Example Licensee",
        "LicenseRegistrationNumber=REGISTRATION_NUMBER",
        "Product=SyntheticaAddons",
        "LicenseType=Small Business License",
        "ExpireDate=--.--.----",
        "MaxVersion=1.8.999"
      };
    UIManager.put("SyntheticaAddons.license.info", li2);
    UIManager.put("SyntheticaAddons.license.key", "SYNTHETICA_ADDONS_LICENSE_KEY");
    
    UIManager.setLookAndFeel("de.javasoft.plaf.synthetica.SyntheticaAluOxideLookAndFeel");
    
    // Demo: one logo goes into the menu bar and a second into the content pane, each inside a
    // TiledPanel.
    final ActiveLogo logo = new ActiveLogo();
    logo.setStaticLogoPath("com/lannobex/portalspy/images/lightbox/textlogo.gif");
    logo.setActiveLogoPath("com/lannobex/portalspy/images/lightbox/textlogo_ani.gif");
    
    ActiveLogo logo2 = new ActiveLogo();
    logo2.setStaticLogoPath("com/lannobex/portalspy/images/lightbox/textlogo.gif");
    logo2.setActiveLogoPath("com/lannobex/portalspy/images/lightbox/textlogo_ani.gif");
    
    JFrame f = new JFrame();
    JMenuBar mbar = new JMenuBar();
    TiledPanel logoPanel = new TiledPanel();
    logoPanel.add(logo);
    mbar.add(logoPanel);
    f.setJMenuBar(mbar);
    
    TiledPanel tp = new TiledPanel();
    tp.add(logo2);
    f.getContentPane().add(tp, BorderLayout.CENTER);
    f.pack();
    f.setLocationRelativeTo(null);
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    f.setVisible(true);

    new Timer(1000, new ActionListener() {

      public void actionPerformed(ActionEvent e) {

        // Each time this callback runs, it flips the first logo between active and static.
        if(logo.isActive()) {
          logo.deactivate();
        }
        else {
          logo.activate();
        }
      }
    });
  }
}
