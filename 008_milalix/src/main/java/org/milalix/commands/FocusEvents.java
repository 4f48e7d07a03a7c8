/*
 * Forwards focus changes of the parent component to configured command strings. registerAsListener
 * adds this object as a FocusListener of getParent(). From then on, focusGained and focusLost each
 * pass their event to fireEvent with the matching command.
 */
package org.milalix.commands;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FocusEvents extends AbstractEvents implements FocusListener {
	/**
	 * Logger for this class
	 */
	private static final Log log = LogFactory.getLog(FocusEvents.class);

	private String onFocusGained;

	private String onFocusLost;

	public String getOnFocusGained() {
		return onFocusGained;
	}

	public void setOnFocusGained(String onGained) {
		this.onFocusGained = onGained;
	}

	public String getOnFocusLost() {
		return onFocusLost;
	}

	public void setOnFocusLost(String onLost) {
		this.onFocusLost = onLost;
	}

	public void focusLost(FocusEvent focusEvent) {
		// This null check makes an unset handler skip both logging and dispatch, unlike the other
		// handlers in this package, which call fireEvent unconditionally.
		if (this.onFocusLost != null) {
			FocusEvents.log.debug("focusLost()");
			this.fireEvent(this.onFocusLost, focusEvent);
		}
	}

	public void focusGained(FocusEvent focusEvent) {
		if (this.onFocusGained != null) {
			FocusEvents.log.debug("focusGained()");
			this.fireEvent(this.onFocusGained, focusEvent);
		}
	}

	@Override
	public void registerAsListener() {
		FocusEvents.log.debug("register listener for FocusEvents for "
				+ this.getParent().getClass().getName());
		this.getParent().addFocusListener(this);
	}
}
