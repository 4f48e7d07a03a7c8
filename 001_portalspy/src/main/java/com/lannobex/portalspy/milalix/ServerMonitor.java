/*
 * Polls a server resource from a timer and closes it after repeated failed pings. Once it is
 * marked down, each run tries to reopen a portal instance resource. The constructor fixes an
 * expiry time, and each run checks expiry before pinging. A restart monitor hands control back
 * through Events.stopRestart and Events.startServerMonitor when the server answers again or the
 * monitor times out. A plain monitor cancels itself when it closes the resource.
 */
package com.lannobex.portalspy.milalix;

import com.lannobex.portalspy.browser.PortalConnection;
import com.lannobex.portalspy.browser.RemoteException;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ServerResource;

import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ServerMonitor extends TimerTask {

	private static final Log LOG = LogFactory.getLog(ServerMonitor.class);

	/**
	 * Consecutive failed pings tolerated: the first failure only warns, and the second marks the
	 * server down.
	 */
	private static final int ALLOWED_MISSES = 1;

	private ServerResource sr;

	private Date expireTime;

	/**
	 * Set by markAsDown; from then on a failed ping attempts a reopen instead of counting misses,
	 * and a successful ping ends a restart monitor.
	 */
	private boolean restartDetected = false;

	private boolean restartMonitor = false;

	private int misses = 0;

	public ServerMonitor(ServerResource sr, int durationInSeconds,
			boolean restartMonitor) {
		this.sr = sr;
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// A negative duration pushes expiry 100 years ahead, so in practice the monitor never
		// times out; a duration of 30 expires thirty seconds after construction.
		if (durationInSeconds >= 0) {
			cal.add(Calendar.SECOND, durationInSeconds);
		} else {
			cal.add(Calendar.YEAR, 100);
		}
		expireTime = cal.getTime();
		this.restartMonitor = restartMonitor;
	}

	boolean isRestartMonitor() {
		return restartMonitor;
	}

	public void run() {
		// On expiry the task cancels itself. A restart monitor also ends the restart with a
		// timeout message and, if the resource is still open, starts a fresh server monitor.
		if (expireTime.compareTo(new Date()) <= 0) {
			LOG.warn("Server monitor timed out for resource "
					+ sr.getDisplayName());
			cancel();
			if (restartMonitor) {
				Events.stopRestart(sr, "Restart monitor timed out!");
				if (sr.isOpen()) {
					Events.startServerMonitor(sr);
				}
			}
			return;
		}
		if (sr.ping()) {
			LOG
					.debug("Server monitor connected for resource "
							+ sr.getDisplayName());
			// Any success resets the count, so only consecutive failures reach the threshold.
			misses = 0;
			if (restartDetected && restartMonitor) {
				// connected after disconnected. Cancel!
				LOG.debug("Cancelling restart monitor for resource "
						+ sr.getDisplayName());
				Events.stopRestart(sr);
				Events.startServerMonitor(sr);
			}
		} else {
			LOG.debug("Server monitor disconnected for resource "
					+ sr.getDisplayName());
			if (!restartDetected) {
				// check to see if we crossed or are crossing
				if (++misses > ALLOWED_MISSES) {
					// time to assume we are in a restart condition
					LOG
							.error("Ping failed more than allowed miss threshold.");
					markAsDown();
				} else {
					// below the miss threshold
					LOG
							.warn("Ping failed. Below miss threshold.");
				}
			} else {
				// After the down mark, a portal instance gets a full reopen attempt on each run. A
				// RemoteException closes the server again, and the next run retries; other
				// resource types just keep pinging.
				if (sr instanceof PortalInstanceResource) {
					PortalInstanceResource pr = (PortalInstanceResource) sr;
					try {
						// try an open ..
						PortalConnection pc = pr.open(false);
						pc.authCheck();
						pr.initializeCluster();
						pr.openNotify();
					} catch (ResourceException e) {
						LOG.error(e);
					} catch (RemoteException pe) {
						LOG.error(pe);
						Events.closeServer(sr);
						// we are down .. try again
					}
				}
			}
		}
	}

	private void markAsDown() {
		LOG.warn("Server monitor failed to connect for resource "
				+ sr.getDisplayName());
		// The resource is closed only if still open, but restartDetected is set either way, so
		// later runs take the reopen path.
		if (sr.isOpen()) {
			LOG.warn("Closing resource " + sr.getDisplayName());
			sr.close();
			if (!restartMonitor) {
				LOG.debug("Cancelling restart monitor for resource "
						+ sr.getDisplayName());
				cancel();
			}
		}
		restartDetected = true;
	}

}
