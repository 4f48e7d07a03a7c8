package com.lannobex.portalspy.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class BusTest {

	private final List<BusListener> added = new CopyOnWriteArrayList<BusListener>();

	private static class Recorder implements BusListener {
		final List<BusEvent> events = new CopyOnWriteArrayList<BusEvent>();
		final List<Boolean> onEDT = new CopyOnWriteArrayList<Boolean>();
		final EnumSet<BusEvent.Type> types;
		final boolean edt;

		Recorder(boolean edt, BusEvent.Type first, BusEvent.Type... rest) {
			this.edt = edt;
			this.types = EnumSet.of(first, rest);
		}

		public EnumSet<BusEvent.Type> listenForEvents() {
			return types;
		}

		public boolean listenOnEDT() {
			return edt;
		}

		public void handleEvent(BusEvent evt) {
			events.add(evt);
			onEDT.add(SwingUtilities.isEventDispatchThread());
		}
	}

	private Recorder listen(Recorder r) {
		Bus.getInstance().addListener(r);
		added.add(r);
		return r;
	}

	@After
	public void removeListeners() {
		for (BusListener l : added) {
			Bus.getInstance().removeListener(l);
		}
	}

	@Test
	public void deliversOnlySubscribedTypesOnTheThreadAsked() throws Exception {
		Recorder swing = listen(new Recorder(true, BusEvent.Type.PING));
		Recorder worker = listen(new Recorder(false, BusEvent.Type.PING, BusEvent.Type.LOGO_ON));

		Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
		Bus.getInstance().sendEvent(BusEvent.Type.PING, "pingResponse", "pong");
		SwingUtilities.invokeAndWait(() -> { });

		assertEquals(1, swing.events.size());
		assertEquals("pong", swing.events.get(0).getArg("pingResponse"));
		assertTrue(swing.onEDT.get(0));
		assertEquals(2, worker.events.size());
		assertEquals(BusEvent.Type.LOGO_ON, worker.events.get(0).getType());
		assertEquals(Boolean.FALSE, worker.onEDT.get(1));
	}

	@Test
	public void aFailingListenerDoesNotStopDelivery() throws Exception {
		listen(new Recorder(false, BusEvent.Type.LOGO_OFF) {
			@Override
			public void handleEvent(BusEvent evt) {
				throw new IllegalStateException("broken listener");
			}
		});
		Recorder after = listen(new Recorder(false, BusEvent.Type.LOGO_OFF));

		Bus.getInstance().sendEvent(new BusEvent(BusEvent.Type.LOGO_OFF));

		assertEquals(1, after.events.size());
	}
}
