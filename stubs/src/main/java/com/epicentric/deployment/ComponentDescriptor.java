// Stand-in for Vignette Portal's com.epicentric.deployment.ComponentDescriptor (not the product): what a component archive declares.
package com.epicentric.deployment;

import java.util.ArrayList;
import java.util.List;

public class ComponentDescriptor {
	private final DescriptorID descriptorID;
	private Object specialistConfiguration;
	private final List<DescriptorID> previous = new ArrayList<DescriptorID>();
	private final List<DescriptorID> required = new ArrayList<DescriptorID>();

	public ComponentDescriptor(DescriptorID descriptorID) {
		this.descriptorID = descriptorID;
	}

	public DescriptorID getDescriptorID() {
		return descriptorID;
	}

	public Object getSpecialistConfiguration() {
		return specialistConfiguration;
	}

	public void setSpecialistConfiguration(Object specialistConfiguration) {
		this.specialistConfiguration = specialistConfiguration;
	}

	public void addPreviousComponent(DescriptorID id) {
		previous.add(id);
	}

	public DescriptorID[] getPreviousComponents() {
		return previous.toArray(new DescriptorID[previous.size()]);
	}

	public DescriptorID[] getRequiredComponents() {
		return required.toArray(new DescriptorID[required.size()]);
	}

	public void clearDependencies() {
		previous.clear();
		required.clear();
	}
}
