/*
 * Logging contract with error and warn levels that take a message, a Throwable or both, plus debug
 * and info that take only a message.
 */
package com.lannobex.portalspy.adapter.server.shared;

public interface Logger
{
	public void error(String msg);
	public void error(Throwable t);
	public void error(String msg, Throwable t);
	
	public void debug(String msg);

	public void warn(String msg);
	public void warn(Throwable t);
	public void warn(String msg, Throwable t);

	public void info(String msg);
}
