// Stand-in for Vignette Portal's com.vignette.portal.log.LogWrapper (not the product): writes to the in-memory portal log at the configured level.
package com.vignette.portal.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class LogWrapper {
	private final String name;

	public LogWrapper(Class cls) {
		this.name = cls.getName();
	}

	public boolean willLogAtLevel(int level) {
		return level <= LogConfiguration.getInstance().getLevelFor(name);
	}

	private void log(int level, String label, Object message, Throwable t) {
		if (!willLogAtLevel(level)) {
			return;
		}
		if (message instanceof Throwable && t == null) {
			t = (Throwable) message;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(new Date()).append(' ').append(label).append(' ').append(name).append(": ").append(message);
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			sb.append('\n').append(sw.toString().trim());
		}
		Log.append(sb.toString());
	}

	public void error(Object message) {
		log(2, "ERROR", message, null);
	}

	public void error(Object message, Throwable t) {
		log(2, "ERROR", message, t);
	}

	public void warning(Object message) {
		log(3, "WARNING", message, null);
	}

	public void warning(Object message, Throwable t) {
		log(3, "WARNING", message, t);
	}

	public void info(Object message) {
		log(4, "INFO", message, null);
	}

	public void info(Object message, Throwable t) {
		log(4, "INFO", message, t);
	}

	public void debug(Object message) {
		log(5, "DEBUG", message, null);
	}

	public void debug(Object message, Throwable t) {
		log(5, "DEBUG", message, t);
	}
}
