// Stand-in for Vignette Portal's com.epicentric.metrics.agent.mbeans.monitor.SessionManager (not the product): the session monitor with its sampling scheduler.
package com.epicentric.metrics.agent.mbeans.monitor;

import com.epicentric.task.TaskScheduler;

public class SessionManager {
	private static SessionManager instance;
	private TaskScheduler scheduler = new TaskScheduler();

	public static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}
}
