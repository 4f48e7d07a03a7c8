// Stand-in for Vignette Portal's com.epicentric.deployment.ActivityCue (not the product): what the deployment manager should do next with an archive.
package com.epicentric.deployment;

public class ActivityCue {
	private final int cue;

	public ActivityCue(int cue) {
		this.cue = cue;
	}

	public int getCue() {
		return cue;
	}
}
