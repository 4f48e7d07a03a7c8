package com.lannobex.portalspy.browser;

import com.lannobex.portalspy.resource.WEMResource;

import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WEMConnectionWorker extends SwingWorker<WEMConnection, String> {
	private static final Log LOG = LogFactory.getLog(WEMConnectionWorker.class);
	private WEMResource wr;
	private JProgressBar progBar;

	public WEMConnectionWorker(WEMResource wr, JProgressBar progBar) {
		this.wr = wr;
		this.progBar = progBar;
	}

	@Override
	protected WEMConnection doInBackground() throws Exception {
		WEMConnection wc;
		Connection.AdapterStatus upToDate;

		publish("Logging in...");
		wc = wr.open();
		publish("Login complete.");
		progressTo(25);
		publish("Looking for Siterise adapter...");
		upToDate = wc.adapterUpToDate();

		switch (upToDate) {
		case MISSING:
			publish("Adapter missing.");
			progressTo(30);
			publish("Checking server version...");

			if (wc.versionSupported()) {
				publish("Server version compatible with Siterise.");
				progressTo(40);
				publish("Deploying Siterise deployer...");
				wc.uploadDeployer();
				publish("Deployer deployed.");
				progressTo(50);
				publish("Uploading adapter...");
				wc.uploadAdapter();
				publish("Adapter upload complete.");
			}
			else {
				String error = "Server version incompatible with Siterise.";
				publish(error);
				throw new RemoteException(error);
			}
			break;
		case LEGACY:
		case STATIC:
		case OUTOFDATE:
			publish("Adapter out-of-date.");
			publish("Uploading update...");
			progressTo(50);
			wc.uploadAdapter();
			publish("Update deployed.");
			break;
		case UPTODATE:
			LOG.debug("Adapter up-to-date.");
			break;
		}

		publish("Adapter up-to-date.");
		progressTo(70);
		publish("Server admin authentication check...");
		wc.authCheck();
		publish("Server admin user authenticated.");
		progressTo(85);
		publish("Retrieving server info...");
		wr.initializeServer();
		publish("Retrieved server info.");
		progressTo(100);
		publish("Connected.");

		return wc;
	}

	@Override
	protected void process(List<String> chunks) {
		for (String message : chunks)
		{
			progBar.setString(message);
			LOG.info(message);
		}
	}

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
			wr.openNotify();
			LOG.debug("openWEM job complete");
		} catch (Exception e) {
			// exceptions from doInBackground are ignored here
		}
	}
}
