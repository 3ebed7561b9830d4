// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.core.envvar;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public interface IContributedEnvironment {
	void addVariable(String name, String value, int op, String delimiter, ICConfigurationDescription cfg);

	void removeVariable(String name, ICConfigurationDescription cfg);
}
