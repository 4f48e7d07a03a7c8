/*
 * Extends the data-binding JTableModel so that a change of column titles rebuilds the underlying
 * XPathTableModel and carries its existing rows over.
 */
package com.lannobex.portalspy.metrics;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.databinding.JTableModel;

public class MetricsTableModel extends JTableModel {

	private static final Log LOG = LogFactory.getLog(MetricsTableModel.class);
	
	@Override
	public void setColumnTitles(String columnTitles) {
		// Equal titles skip the rebuild; a null argument throws here.
		if (!columnTitles.equals(getColumnTitles())) {
			super.setColumnTitles(columnTitles);
			// rebuild the model for the new titles, keeping the current rows
			XPathTableModel xtm = (XPathTableModel) getModel();
			Object[] data = xtm.getData();	
			model = null;
			xtm = (XPathTableModel) getModel();
			if(data!=null)
				xtm.setData(data);
			model = null;
			setModel(xtm);
		}
	}

	
}
