/*
 * Wraps a TreeType so tree content can be built with ordinary add calls: adding one XMLTreeNode to
 * another links their TreeType objects, and XMLTree then inserts the top node's TreeType under its
 * root.
 */
package com.lannobex.portalspy.tree;

import java.awt.Component;
import java.awt.Container;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XMLTreeNode extends Container {

  private final static Log LOG = LogFactory.getLog(XMLTreeNode.class);
  
  protected TreeType treeNode = new TreeType();
  
  public XMLTreeNode() {
    super();
  }
  
  public XMLTreeNode(TreeType treeNode) {
    super();
    this.treeNode = treeNode;
  }
  
  /**
   * Label and type are written onto the TreeType created by the field initializer.
   */
  public XMLTreeNode(String type, String label) {
    super();
    
    setType(type);
    setLabel(label);
  }
  
  @Override
  public Component add(Component comp) {

    // Only the wrapped TreeType objects are linked; the child component is not added to this
    // Container.
    if(comp instanceof XMLTreeNode) {
      XMLTreeNode xmlTreeNode = (XMLTreeNode) comp;
      TreeType child = xmlTreeNode.getNode();

      //add the child's tree node under this node
      treeNode.add(child);
      LOG.debug("XMLTree node " + xmlTreeNode + " added.");
      return comp;
    } else {
      return super.add(comp);
    }
  }
  
  public TreeType getNode() {
    
    return treeNode;
  }
  
  public void setLabel(String label) {
    
    treeNode.setLabel(label);
  }
  
  public void setType(String typekey) {
    
    treeNode.setTypeKey(typekey, false);
  }
  
  @Override
  public String toString() {

    // Shows the TreeType's label, which is what the log line in add prints.
    return treeNode.getLabel();
  }
}
