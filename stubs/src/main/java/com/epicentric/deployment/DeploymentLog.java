// Stand-in for Vignette Portal's com.epicentric.deployment.DeploymentLog (not the product): the outcome of importing one component.
package com.epicentric.deployment;

import com.epicentric.i18n.format.Formattable;
import com.epicentric.i18n.format.FormattableString;

public class DeploymentLog {
	public static final int SUCCESS = 1;
	public static final int FAILURE = 4;
	private final int level;
	private final String componentType;
	private final Formattable componentTitle;
	private final Formattable message;

	public DeploymentLog(int level, String componentType, String componentTitle, String message) {
		this.level = level;
		this.componentType = componentType;
		this.componentTitle = new FormattableString(componentTitle);
		this.message = new FormattableString(message);
	}

	/** 3, 4 and 8 are failures. */
	public int getLevel() {
		return level;
	}

	public String getComponentType() {
		return componentType;
	}

	public Formattable getComponentTitle() {
		return componentTitle;
	}

	public Formattable getMessage() {
		return message;
	}
}
