// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IProject;

public interface ICProjectDescription {
	IProject getProject();

	ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data);

	ICConfigurationDescription[] getConfigurations();

	ICConfigurationDescription getActiveConfiguration();
}
