/*
 * Binding setter that shows String data as a JXHyperlink's text; it ignores components other than
 * JXHyperlink and data that is not a String.
 */
package com.lannobex.portalspy.ui;

import javax.swing.JComponent;

import org.jdesktop.swingx.JXHyperlink;
import org.milalix.databinding.AbstractPropertySetter;

public class LinkButtonSetter extends AbstractPropertySetter {

	public void setProperty(JComponent component, Object data) {
		if (isCompatible(component)) {
			if (data instanceof String) {
				JXHyperlink link = (JXHyperlink) component;
				// Any value in the "underline" client property wraps the text in an HTML underline
				// span.
				if (link.getClientProperty("underline") == null) {
					link.setText((String) data);
				}
				else {
					link.setText("<html><span style='text-decoration: underline'>" + (String) data
							+ "</span>");
				}
			}
		}
	}

	public boolean isCompatible(JComponent component) {
		return (component instanceof JXHyperlink);
	}

}
