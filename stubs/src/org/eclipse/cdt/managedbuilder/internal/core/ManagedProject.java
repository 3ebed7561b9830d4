// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;

public class ManagedProject {
	final ICProjectDescription description;

	public ManagedProject(ICProjectDescription description) {
		this.description = description;
	}
}
