// Stand-in for Vignette Portal's com.epicentric.task.TaskScheduler (not the product): runs portal background tasks on a timer.
package com.epicentric.task;

import java.util.Timer;
import java.util.TimerTask;

public class TaskScheduler {
	private Timer timer = new Timer("TaskScheduler", true);

	public synchronized void schedule(TimerTask task, long periodMillis) {
		timer.schedule(task, periodMillis, periodMillis);
	}

	public synchronized void stop() {
		timer.cancel();
		timer = new Timer("TaskScheduler", true);
	}
}
