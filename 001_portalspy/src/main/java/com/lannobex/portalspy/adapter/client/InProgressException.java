/*
 * Signals that the server accepted a call but has not finished it, carrying an optional message
 * and a completion percentage that is -1 when unknown.
 */
package com.lannobex.portalspy.adapter.client;

import com.lannobex.portalspy.browser.RemoteException;

public class InProgressException extends RemoteException {

    int percentComplete = -1;
	
	public InProgressException() {
		this(null, -1);
	}
	
	public InProgressException(String message) {
		this(message, -1);
	}
	
	public InProgressException(String message, int percentComplete) {
		super(message);
       this.percentComplete = percentComplete;
	}
	
	public int getPercentComplete() {
		return percentComplete;
	}
}
