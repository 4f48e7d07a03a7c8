/*
 * Simulated stock ticker. start runs this Runnable on a new thread, which seeds a random price and
 * then, every two seconds, moves it by a random step and notifies each registered StockListener.
 * stop sets a flag that the loop checks only after its current sleep and notification.
 */
package org.milalix.samples.stockPicker.model;

import java.util.ArrayList;

public class StockPicker implements Runnable{

	ArrayList listeners;
	private double value = 0.0;
	private boolean stop = false;
	private String symbol;
	
	public StockPicker()
	{
		listeners = new ArrayList();
	}
	
	public void run() {
		
		// Initial price is uniform in [0, 20).
		value = 20 * Math.random();
		while (!stop){
			try {
				// An interrupt during the sleep is swallowed and the loop continues; only stop()
				// ends it.
				Thread.sleep(2000);
				value = getNewPrice(getSymbol());
				firePriceChanged();			
			} catch (InterruptedException e) {
				// do nothing			
			}	
		}  
	}
	
	private double getNewPrice(String symbol){
		// The symbol is not used; the price is a random walk
		double newVal = value + (2 * Math.random()) -1;
		return newVal;
	}
	
	private void firePriceChanged()
	{
		// Each listener gets its own event object, and all listeners are called on the ticker
		// thread.
		for (int i=0; i<listeners.size();i++){
			StockListener sl = (StockListener)listeners.get(i);
			sl.onChange(new PriceChangedEvent(this));
		}
	}
	
	public void stop()
	{
		stop = true;
	}
	public void start()
	{
		new Thread(this).start();
	}
	
	public void addStockListener(StockListener listener){
		// A duplicate registration is ignored, so a listener is notified at most once per tick.
		if (!listeners.contains(listener)) listeners.add(listener);
	}
	
	public void removeStockListener(StockListener listener){
		if (listeners.contains(listener)) listeners.remove(listener);
	}

	public double getValue() {
		return value;
	}
	
	public String getSymbol() {
		return symbol;
	}
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
}
