/*
 * Data-binding setter for SimpleInternalFrame: an ImageIcon becomes the frame icon, a String
 * becomes the title, and any other value is ignored. A component that is not a SimpleInternalFrame
 * is logged as an error and left unchanged.
 */
package com.lannobex.portalspy.ui;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.databinding.AbstractPropertySetter;

public class SimpleFramePropertySetter extends AbstractPropertySetter
{
	private static final Log LOG = LogFactory.getLog(SimpleFramePropertySetter.class);

	public void setProperty(JComponent component, Object data)
	{
		if (!isCompatible(component))
		{
			LOG.error("SimpleFramePropertySetter Error: " + component.getName() + " is not a SimpleInternalFrame");
		}
		else
		{
			SimpleInternalFrame frame = (SimpleInternalFrame) component;

			if(data instanceof ImageIcon)
			{
				frame.setFrameIcon((ImageIcon)data);
			}
			else if(data instanceof String)
			{
				frame.setTitle((String)data);
			}
		}
	}

	public boolean isCompatible(JComponent comp)
	{
		return comp instanceof SimpleInternalFrame;
	}
}
