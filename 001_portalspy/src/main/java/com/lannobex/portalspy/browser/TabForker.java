package com.lannobex.portalspy.browser;

/**
 * Something that can open a new browser tab.
 */
public interface TabForker {

	/**
	 * Open a new tab.
	 *
	 * @param isCtrlClick whether the tab was asked for by a ctrl/meta click (on a link) rather than a key or button
	 */
	void forkTab(boolean isCtrlClick);
}
