package com.lannobex.portalspy.event;

import java.util.EnumSet;

/**
 * Receives the {@link BusEvent}s of the types it lists.
 */
public interface BusListener {

	/** The event types this listener wants; it is sent no others. */
	EnumSet<BusEvent.Type> listenForEvents();

	/** True when {@link #handleEvent(BusEvent)} must run on the Swing event dispatch thread. */
	boolean listenOnEDT();

	void handleEvent(BusEvent evt);
}
