// Stand-in for Vignette Portal's com.vignette.portal.log.LogConfiguration (not the product): log levels per subsystem, kept in memory.
package com.vignette.portal.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogConfiguration {
	/** Levels: 1 fatal, 2 error, 3 warning, 4 info, 5 debug. */
	public static final int DEFAULT_LEVEL = 3;
	private static final LogConfiguration INSTANCE = new LogConfiguration();
	private final Map<String, Integer> levels = new ConcurrentHashMap<String, Integer>();

	public static LogConfiguration getInstance() {
		return INSTANCE;
	}

	public String getDefaultSubsystem() {
		return "com.epicentric";
	}

	public int getLevel(String subsystem) {
		Integer level = levels.get(subsystem);
		return (level != null) ? level.intValue() : DEFAULT_LEVEL;
	}

	public void setLevel(int level, String subsystem) {
		levels.put(subsystem, Integer.valueOf(level));
	}

	/** The level that applies to a logger name: that of its longest matching subsystem. */
	int getLevelFor(String name) {
		String best = null;
		for (String subsystem : levels.keySet()) {
			if (name.startsWith(subsystem) && (best == null || subsystem.length() > best.length())) {
				best = subsystem;
			}
		}
		return getLevel(best != null ? best : getDefaultSubsystem());
	}

	public void rolloverLog() {
		Log.rollover();
	}
}
