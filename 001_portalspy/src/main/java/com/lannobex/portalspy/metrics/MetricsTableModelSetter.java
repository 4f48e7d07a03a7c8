/*
 * Binds a MetricsViewerFX to a MetricsTableModel by pushing the viewer's current tabular titles
 * and then its data into the model. An incompatible component is only logged.
 */
package com.lannobex.portalspy.metrics;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.databinding.JTableModel;
import org.milalix.databinding.JTableModelPropertySetter;

public class MetricsTableModelSetter extends JTableModelPropertySetter {
	private static Log LOG = LogFactory.getLog(MetricsTableModelSetter.class);

    @Override
    public void setProperty(JComponent component, Object data) {
        if (isCompatible(component)) {
			JTableModel jtm = (JTableModel) component;
            MetricsViewerFX viewer = (MetricsViewerFX) data;
			MetricsViewerFX.View currentView = viewer.getCurrentView();
			// With no current view, the table keeps whatever it showed before.
			if (currentView != null) {
				// Titles go first, so MetricsTableModel's rebuild on a title change happens before
				// the new data is set.
				jtm.setColumnTitles( viewer.getCurrentTabularTitleList() );
				jtm.setOriginData( viewer.getCurrentTabularData() );
			}
        } else {
		    LOG.error("MetricsTableModelSetter: Error: " + component.getName() + " is not a MetricsTableModel");
        }
    }

    @Override
    public boolean isCompatible(JComponent component) {
        return component instanceof MetricsTableModel;
    }
}
