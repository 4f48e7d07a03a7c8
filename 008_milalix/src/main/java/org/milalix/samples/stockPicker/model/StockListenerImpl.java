/*
 * Adapter that turns StockPicker price callbacks into framework ModelEvents named
 * "onPriceChanged", carrying the picker as source and the original event.
 */
package org.milalix.samples.stockPicker.model;

import org.milalix.events.AbstractModelEvents;
import org.milalix.events.ModelEvent;

public class StockListenerImpl extends AbstractModelEvents implements
		StockListener {

	private static String PRICE_CHANGED = "onPriceChanged";
	public void onChange(PriceChangedEvent pce) {
		ModelEvent event = new ModelEvent(PRICE_CHANGED, pce.getSource(), pce);
		fireOnEvent(event);
	}

	/**
	 * Casts getSource() to StockPicker, so the source must be one, otherwise ClassCastException.
	 */
	public void registerAsListener() {
		((StockPicker)getSource()).addStockListener(this);
	}

	public void unregisterAsListener() {
		((StockPicker)getSource()).removeStockListener(this);
	}
	

}
