package com.lannobex.portalspy.event;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The application's event bus. Events are sent from worker threads, timers and the Swing thread;
 * each goes to the listeners whose {@link BusListener#listenForEvents()} holds its type, on the
 * Swing thread for those that ask for it ({@link BusListener#listenOnEDT()}), otherwise on the
 * sending thread.
 */
public class Bus {

	private static final Log LOG = LogFactory.getLog(Bus.class);

	private static final Bus INSTANCE = new Bus();

	private final CopyOnWriteArrayList<BusListener> listeners = new CopyOnWriteArrayList<BusListener>();

	private Bus() {
	}

	public static Bus getInstance() {
		return INSTANCE;
	}

	public void addListener(BusListener listener) {
		if (listener != null) {
			listeners.addIfAbsent(listener);
		}
	}

	public void removeListener(BusListener listener) {
		listeners.remove(listener);
	}

	public void sendEvent(BusEvent.Type type) {
		sendEvent(new BusEvent(type));
	}

	public void sendEvent(BusEvent.Type type, String key, Object value) {
		BusEvent evt = new BusEvent(type);
		evt.setArg(key, value);
		sendEvent(evt);
	}

	public void sendEvent(final BusEvent evt) {
		for (final BusListener listener : listeners) {
			if (!listener.listenForEvents().contains(evt.getType())) {
				continue;
			}
			if (listener.listenOnEDT() && !SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						deliver(listener, evt);
					}
				});
			} else {
				deliver(listener, evt);
			}
		}
	}

	private void deliver(BusListener listener, BusEvent evt) {
		try {
			listener.handleEvent(evt);
		} catch (RuntimeException e) {
			// one failing listener must not keep the event from the others
			LOG.error("Listener " + listener.getClass().getName() + " failed on " + evt, e);
		}
	}
}
