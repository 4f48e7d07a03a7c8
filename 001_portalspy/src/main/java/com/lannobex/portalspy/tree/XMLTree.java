/*
 * Routes each component passed to add by its kind. A JPopupMenu becomes a context menu driven by
 * this tree's mouse events. An XMLTreeNode contributes its TreeType to rootNode, which this class
 * inherits from BaseTree. Anything else is added normally by the superclass.
 */
package com.lannobex.portalspy.tree;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XMLTree extends BaseTree {

  private final static Log LOG = LogFactory.getLog(XMLTree.class);
  
  public XMLTree() {
    
    super();
  }
  
  @Override
  public Component add(Component comp) {

    if(comp instanceof JPopupMenu) {
      final JPopupMenu popup = (JPopupMenu) comp;
      //add a mouse listener to show the popup when appropriate
      addMouseListener(new MouseAdapter() {
        // Both press and release are checked because Swing reports the popup trigger on press on
        // some platforms and on release on others.
        @Override
        public void mousePressed(MouseEvent e) {
          LOG.debug("mouse pressed: " + e);
          if(e.isPopupTrigger()) {
            LOG.debug("popup trigger");
            popup.show((JComponent) e.getSource(), e.getX(), e.getY());
          }
        }
        @Override
        public void mouseReleased(MouseEvent e) {
          LOG.debug("mouse released: " + e);
          if(e.isPopupTrigger()) {
            LOG.debug("popup trigger");
            popup.show((JComponent) e.getSource(), e.getX(), e.getY());
          }
        }
      });
    }
    else if(comp instanceof XMLTreeNode) {
      XMLTreeNode xmlTreeNode = (XMLTreeNode) comp;
      // The node's TreeType, not the XMLTreeNode component, is what enters the model, inserted at
      // index 0 ahead of nodes added earlier.
      TreeType child = xmlTreeNode.getNode();
      
      //always add the node to the root
      rootNode.insert(child, 0);
      LOG.debug("XMLTreeNode " + xmlTreeNode + " added");
    }
    else {
      return super.add(comp);
    }
    
    // Popups and nodes are returned without becoming AWT children of the tree.
    return comp;
  }
}
