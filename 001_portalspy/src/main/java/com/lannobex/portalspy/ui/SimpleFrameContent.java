/*
 * Content that is handed the SimpleInternalFrame which hosts it.
 */
package com.lannobex.portalspy.ui;

public interface SimpleFrameContent
{
	public void setFrame(SimpleInternalFrame frame);
}
