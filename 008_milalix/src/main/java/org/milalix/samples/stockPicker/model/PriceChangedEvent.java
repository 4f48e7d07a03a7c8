/*
 * Event StockPicker sends to each listener on every price tick; its source is the StockPicker
 * itself.
 */
package org.milalix.samples.stockPicker.model;

import java.util.EventObject;

public class PriceChangedEvent extends EventObject {

	public PriceChangedEvent(Object source) {
		super(source);		
	}

}
