// Stand-in for Vignette Portal's com.vignette.portal.log.spi.LogInterface (not the product): the log service found by JNDI name.
package com.vignette.portal.log.spi;

public interface LogInterface {
	String CONTEXT_URI = "vgn:portal/log";

	/** Number of lines in the current log. */
	int getSize();
}
