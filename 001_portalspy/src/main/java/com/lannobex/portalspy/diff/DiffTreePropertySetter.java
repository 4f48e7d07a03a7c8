/*
 * Takes the "currentDiffModel" and "currentDiffSource" entries from the main frame's current
 * context and pushes them into a DiffTree, both at init and on every setProperty call; the data
 * argument is ignored.
 */
package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.framework.Launcher;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.treetable.TreeTableModel;
import org.milalix.databinding.AbstractPropertySetter;
import org.milalix.databinding.PropertySetter;
import org.milalix.framework.SwiXMLEngine;
import org.milalix.model.Context;

/**
 * Applies the current diff model and diff source from the main frame's
 * context to a DiffTree.
 */
public class DiffTreePropertySetter extends AbstractPropertySetter implements
		PropertySetter {

	private static final Log log = LogFactory
			.getLog(DiffTreePropertySetter.class);

	public boolean isCompatible(JComponent component) {
		return component instanceof DiffTree;
	}

	public void init(JComponent component, SwiXMLEngine engine) {

		if (isCompatible(component)) {
			refresh((DiffTree) component);
		}
	}

	public void setProperty(JComponent component, Object data) {

		if (isCompatible(component)) {
			refresh((DiffTree) component);
		}
	}

	private void refresh(DiffTree diffTree) {

		Context ctx = Launcher.getMainFrame().getActualContext();

		TreeTableModel model = (TreeTableModel) ctx
				.getData("currentDiffModel");

		Constants.Mode source = (Constants.Mode) ctx.getData("currentDiffSource");

		// The model is replaced only when it differs by equals, because setTreeTableModel expands
		// every row and resets the tree column width.
		if (model != null &&!model.equals(diffTree.getTreeTableModel())) {
			diffTree.setTreeTableModel(model);
		}

		// A null source in the context leaves the tree's current mode as it is.
		if (source != null && source != diffTree.getSource()) {
			diffTree.setSource(source);
		}
	}
}
