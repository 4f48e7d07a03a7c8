// Stand-in for Vignette Portal's com.epicentric.deployment.sql.SQLComponentArchive (not the product): a component archive stored by the deployment manager; load by id, change, save.
package com.epicentric.deployment.sql;

import java.util.Iterator;

import com.epicentric.deployment.AbstractComponentArchive;
import com.epicentric.deployment.AbstractComponentResource;
import com.epicentric.deployment.ActivityCue;
import com.epicentric.deployment.ComponentDeploymentManager;
import com.epicentric.deployment.DeploymentContext;
import com.epicentric.deployment.DeploymentException;
import com.epicentric.deployment.DescriptorID;

public class SQLComponentArchive extends AbstractComponentArchive {
	private ActivityCue activityCue;
	private int action;

	public SQLComponentArchive(String archiveID, DescriptorID descriptorID) {
		super(archiveID, descriptorID);
	}

	/** Loads the stored archive. */
	public SQLComponentArchive(String archiveID) throws DeploymentException {
		this(archiveID, stored(archiveID));
	}

	private SQLComponentArchive(String archiveID, AbstractComponentArchive stored) {
		super(archiveID, stored.getDescriptor().getDescriptorID());
		getDescriptor().setSpecialistConfiguration(stored.getDescriptor().getSpecialistConfiguration());
		Iterator it = stored.getAllComponentResources().iterator();
		while (it.hasNext()) {
			addComponentResource((AbstractComponentResource) it.next());
		}
	}

	private static AbstractComponentArchive stored(String archiveID) throws DeploymentException {
		AbstractComponentArchive stored = ComponentDeploymentManager.getInstance().getComponentArchive(archiveID);
		if (stored == null) {
			throw new DeploymentException("No archive " + archiveID);
		}
		return stored;
	}

	public void setActivityCue(ActivityCue activityCue) {
		this.activityCue = activityCue;
	}

	public ActivityCue getActivityCue() {
		return activityCue;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getAction() {
		return action;
	}

	/** Stores the archive (replacing the stored one of the same id). */
	public void save() {
		ComponentDeploymentManager.getInstance().addArchive(this);
	}

	/** Writes the resources below the context's deployment root. */
	public void deploy(DeploymentContext context) throws DeploymentException {
		Iterator it = getAllComponentResources().iterator();
		while (it.hasNext()) {
			((AbstractComponentResource) it.next()).deploy(context);
		}
		deploy();
		action = 0;
	}
}
