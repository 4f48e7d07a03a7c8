/*
 * Runs the connect sequence off the Swing event thread: login, adapter status, then either upload
 * and deploy or update, then the admin auth check and cluster setup. Each step publishes a status
 * string that process shows on the progress bar, and progressTo advances the worker's progress.
 * done calls openNotify only when the background work finished without an exception.
 */
package com.lannobex.portalspy.browser;

import com.lannobex.portalspy.resource.PortalInstanceResource;

import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalConnectionWorker extends SwingWorker<PortalConnection, String> {
	private static final Log LOG = LogFactory.getLog(PortalConnectionWorker.class);
	private PortalInstanceResource pr;
	private JProgressBar progBar;

	public PortalConnectionWorker(PortalInstanceResource pr, JProgressBar progBar) {
		this.pr = pr;
		this.progBar = progBar;
	}
	
	@Override
	protected PortalConnection doInBackground() throws Exception {	
		PortalConnection pc;
		Connection.AdapterStatus upToDate;
		
		publish("Logging in...");
		pc = pr.open(false);
		publish("Login complete.");
		progressTo(25);
		publish("Looking for Siterise adapter...");
		upToDate = pc.adapterUpToDate();
		
		// A missing adapter is installed only after the server version passes; an unsupported
		// version aborts the whole sequence with RemoteException.
		switch (upToDate) {
		case MISSING:
			publish("Adapter missing.");
			progressTo(30);
			publish("Checking server version...");
			
			if (pc.versionSupported()) {
				publish("Server version compatible with Siterise.");
				progressTo(45);
				publish("Uploading adapter...");
				pc.uploadAdapter();
				publish("Adapter upload complete.");
				progressTo(60);
				publish("Deploying adapter...");
				pc.installAdapter();
				publish("Deployed adapter.");

			}
			else {
				String error = "Server version incompatible with Siterise.";
				publish(error);
				throw new RemoteException(error);
			}
			break;
		// All three stale states go through the resource's updateAdapter with the status itself,
		// which lets it pick the upgrade route.
		case LEGACY:
        case STATIC:
		case OUTOFDATE:
			publish("Adapter out-of-date.");
			publish("Uploading update...");
			progressTo(50);
			pr.updateAdapter(upToDate);
			// Waits three seconds after the update before the later steps query the server.
			Thread.sleep(3000L);
			publish("Update deployed.");
			break;
		case UPTODATE:
			LOG.debug("Adapter up-to-date.");
			break;
		}
		
		// Published for every status, including right after a fresh install.
		publish("Adapter up-to-date.");
		progressTo(70);
		publish("Server admin authentication check...");
		pc.authCheck();
		publish("Server admin user authenticated.");
		progressTo(85);
		publish("Retrieving server info...");
		pr.initializeCluster();
		publish("Retrieved server info.");
		progressTo(100);
		publish("Connected.");
		
		return pc;
	}
	
	@Override
	protected void process(List<String> chunks) {
		for (String message : chunks)
		{
			progBar.setString(message);
			LOG.info(message);
		}
	}
	
	/**
	 * Advances one step at a time with 10 ms sleeps so the bar animates; going from 25 to 30 sets
	 * 26 to 30 over about 50 ms, and a target below the current value does nothing.
	 */
	private void progressTo(int to) {
		int current = this.getProgress();
		
		if (to >= current) {
			for (int i = current + 1; i <= to; i++) {
				setProgress(i);

		       try {
					Thread.sleep(10);
				} 
		       catch (InterruptedException ie) {
					LOG.error(ie);
				}
			}
		}
	}
	
	@Override
    protected void done() {
        try {
            get();
            pr.openNotify();
            LOG.debug("openPortal job complete");
        } catch (Exception e) {
        	// exceptions from doInBackground are ignored here
    	} 
    }
}
