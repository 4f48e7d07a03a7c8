// Stand-in for Vignette Portal's com.vignette.portal.log.Log (not the product): the portal log file, kept as lines in memory.
package com.vignette.portal.log;

import java.util.ArrayList;
import java.util.List;

public class Log {
	private static final List<String> LINES = new ArrayList<String>();

	static synchronized void append(String line) {
		LINES.add(line);
	}

	public static synchronized int size() {
		return LINES.size();
	}

	static synchronized void rollover() {
		LINES.clear();
	}

	/** Appends up to count lines starting at line offset to buf; returns the number of lines read. */
	public static synchronized int getLogFileContents(int offset, int count, StringBuffer buf) {
		int read = 0;
		for (int i = Math.max(offset, 0); i < LINES.size() && read < count; i++, read++) {
			buf.append(LINES.get(i)).append('\n');
		}
		return read;
	}
}
