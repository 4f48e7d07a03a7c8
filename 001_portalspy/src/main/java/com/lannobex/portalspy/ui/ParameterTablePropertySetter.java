/*
 * Binds a Map of parameter names to values onto a ParameterTable by turning each entry, in the
 * map's iteration order, into a row of name, value and an empty hidden cell, then handing those
 * rows to the table's ParameterTableModel.
 */
package com.lannobex.portalspy.ui;

import java.util.Map;

import javax.swing.JComponent;

import org.milalix.databinding.JTablePropertySetter;

public class ParameterTablePropertySetter extends JTablePropertySetter {
  @Override
  public boolean isCompatible(JComponent component) { return(component instanceof ParameterTable); }
    
  @Override
  public void setProperty(JComponent component, java.lang.Object data) {
      if (isCompatible(component)) {
          ParameterTable table = (ParameterTable)component;
          ParameterTableModel jmodel = (ParameterTableModel)table.getModel();
          // need to do before changing model
          try {
              table.clearSelection();
              jmodel.setDataVector(getTableValues(data));
          } catch (Throwable t) {
              t.printStackTrace();
          }
      }
  }
  
  protected Object[][] getTableValues(Object data) {
    Map<String, String> parameters = (Map<String, String>)data;

    // An empty map yields a zero-row array, which setDataVector ignores, so the table keeps its
    // previous rows.
    Object[][] table = new Object[parameters.size()][3];
    int count = 0;
    for (Map.Entry<String, String> entry : parameters.entrySet()) {
      Object[] row = new Object[]{entry.getKey(), entry.getValue(), ""};
      table[count++] = row;
    }

    return table; 
  }
}
