package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

/**
 * Callback for writing messages to the standard log
 */
public interface Logger {

	/**
	 * Log error
	 * 
	 * @param msg
	 *            message string
	 */
	public void error(String msg);

	/**
	 * Log error
	 * 
	 * @param t
	 *            error trace
	 */
	public void error(Throwable t);

	/**
	 * Log error
	 * 
	 * @param msg
	 *            message string
	 * @param t
	 *            error trace
	 */
	public void error(String msg, Throwable t);

	/**
	 * Log debug message
	 * 
	 * @param msg
	 *            message string
	 */
	public void debug(String msg);

	/**
	 * Log warning
	 * 
	 * @param msg
	 *            message string
	 */
	public void warn(String msg);

	/**
	 * Log warning
	 * 
	 * @param t
	 *            error trace
	 */
	public void warn(Throwable t);

	/**
	 * Log warning
	 * 
	 * @param msg
	 *            message string
	 * @param t
	 *            error trace
	 */
	public void warn(String msg, Throwable t);

	/**
	 * Log informational message
	 * 
	 * @param msg
	 *            message string
	 */
	public void info(String msg);
}
