/*
 * Callback StockPicker invokes once per price update, passing a PriceChangedEvent.
 */
package org.milalix.samples.stockPicker.model;

public interface StockListener {
	void onChange(PriceChangedEvent pce);
}
