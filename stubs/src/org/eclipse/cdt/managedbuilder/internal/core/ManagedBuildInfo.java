// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.managedbuilder.internal.core;

public class ManagedBuildInfo {
	private ManagedProject managedProject;

	public void setManagedProject(ManagedProject managedProject) {
		this.managedProject = managedProject;
	}
}
