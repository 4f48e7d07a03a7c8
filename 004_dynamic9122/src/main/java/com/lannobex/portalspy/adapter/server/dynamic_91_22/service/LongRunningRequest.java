package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

/**
 * <p>
 * Class representing a long-running request.
 * </p>
 * 
 */
public abstract class LongRunningRequest extends Thread {

	/**
	 * -1 means no progress has been reported yet. The accessors are synchronized so a polling
	 * thread sees the latest values.
	 */
	private int percentComplete = -1;
	private String statusMessage = "Portal Spy Adapter request in-progress";

	/**
	 * LongRunningRequest constructor. Extending classes must implement the <CODE>run()</CODE> and the
	 * <CODE>getResult()</CODE> methods.
	 */
	public LongRunningRequest() {
		// A daemon thread keeps an unfinished request from holding the JVM open. It must be set
		// here, before start(), because setDaemon throws once the thread is running.
		setDaemon(true);
	}

	/**
	 * Sets the percent complete of the current request (best guess)
	 * 
	 * @param percentComplete
	 *            the percent complete.
	 */
	public synchronized void setPercentComplete(int percentComplete) {
		this.percentComplete = percentComplete;
	}

	/**
	 * Gets the percent complete of the current request (best guess)
	 */
	public synchronized int getPercentComplete() {
		return percentComplete;
	}

	/**
	 * Sets the status message
	 * 
	 * @param statusMessage
	 *            the status message of the process being run.
	 */
	public synchronized void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/**
	 * Gets the status message
	 */
	public synchronized String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * Performs the actual request logic.
	 */
	@Override
	public abstract void run();

	/**
	 * Gets the result of the long running request.
	 */
	public abstract Object getResult();
}
