/*
 * Binds a FileDiffPanel to the FileDiffNode pair stored in the main frame's current context, both
 * when the component is initialised and whenever a property is set; the data passed to setProperty
 * is ignored.
 */
package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.framework.Launcher;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.databinding.AbstractPropertySetter;
import org.milalix.databinding.PropertySetter;
import org.milalix.framework.SwiXMLEngine;
import org.milalix.model.Context;

public class FileDiffPropertySetter extends AbstractPropertySetter implements PropertySetter {
	private static final Log LOG = LogFactory.getLog(FileDiffPropertySetter.class);


	public boolean isCompatible(JComponent component) {
		return component instanceof FileDiffPanel;
	}

	public void init(JComponent component, SwiXMLEngine engine) {
		if( isCompatible(component) ) {
			refresh((FileDiffPanel)component);
		}
	}

	public void setProperty(JComponent component, Object data) {
		if( isCompatible(component) ) {
			refresh((FileDiffPanel)component);
		}
	}

	private void refresh(FileDiffPanel fileDiff) {
		Context ctx = Launcher.getMainFrame().getActualContext();
		Object data = ctx.getData(FileDiffNode.class.getName());
		// A missing or uninitialized entry is only logged, leaving the panel's current nodes in
		// place.
		if( (data != null) && !Context.UNINITIALIZED.equals(data) ) {
			// The entry is read as an array whose first element is the left node and second the
			// right.
			FileDiffNode[] diffNodes = (FileDiffNode[])data;
			try {
				fileDiff.setFileDiffNodes(diffNodes[0], diffNodes[1]);
			} catch (DiffException e) {
				LOG.error(e);
			}
		} else {
			LOG.error("FileDiffNode context missing - can't diff files!");
		}
	}
}
