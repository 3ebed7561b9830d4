// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.envvar.IEnvironmentVariableManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class CCorePlugin {
	public static final String PLUGIN_ID = "org.eclipse.cdt.core";

	private static final CCorePlugin DEFAULT = new CCorePlugin();

	public static CCorePlugin getDefault() {
		return DEFAULT;
	}

	/** The project's CDT settings, kept with the project */
	public static IEclipsePreferences getPreferences(IProject project) {
		return new ProjectScope(project).getNode(PLUGIN_ID);
	}

	public IProject createCDTProject(IProjectDescription description, IProject project, IProgressMonitor monitor)
			throws CoreException {
		if (!project.exists()) {
			project.create(description, monitor);
		}
		if (!project.isOpen()) {
			project.open(monitor);
		}
		return project;
	}

	/** Build variables belong to the configuration */
	public IEnvironmentVariableManager getBuildEnvironmentManager() {
		return () -> new IContributedEnvironment() {
			// This stub ignores op and delimiter, so every call replaces the value; CDT also
			// appends or prepends according to op.
			@Override
			public void addVariable(String name, String value, int op, String delimiter, ICConfigurationDescription cfg) {
				// IEnvironmentVariable.ENVVAR_REPLACE, the one op this plug-in uses
				cfg.getConfigurationData().environment.put(name, value);
			}

			@Override
			public void removeVariable(String name, ICConfigurationDescription cfg) {
				cfg.getConfigurationData().environment.remove(name);
			}
		};
	}
}
