/*
 * Collects text from div elements with class epi-error into an HTML string, adding a line break
 * after each piece.
 */
package com.lannobex.portalspy.browser;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Parse format found at the "Error Processing Information File" page when 
 * uploading a car to Portal.
 *
 */
class PortalErrorParser extends HTMLEditorKit.ParserCallback {
	/**
	 * Raised by each matching div start. In handleText, value 1 appends and becomes 2, and 2
	 * appends and resets to 0, so at most two text pieces are taken per div.
	 */
	private int checkText = 0;
	private String errorMessage = "<html>";
	
	@Override
	public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
		if (HTML.Tag.DIV.equals(t) && a.containsAttribute(HTML.Attribute.CLASS, "epi-error")) {
				checkText++;
		}	
	}
	
	@Override
	public void handleText(char[] data, int pos) {
		if (checkText > 0) {
			errorMessage += new String(data) + "<br>";
			
			if (checkText++ > 1) {
				checkText = 0;
			}
		}
	}
	
	public String getErrorMessage() {
		// Null when no error text was appended.
		return errorMessage.equals("<html>") ? null : errorMessage;
	}
}
