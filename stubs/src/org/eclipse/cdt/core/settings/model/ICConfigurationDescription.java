// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;

public interface ICConfigurationDescription {
	CConfigurationData getConfigurationData();

	ICBuildSetting getBuildSetting();
}
