// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.internal.core.settings.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICBuildSetting;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/** A project's configurations, stored in its CDT preferences */
public class CProjectDescription implements ICProjectDescription {
	private static final String CONFIGURATIONS = "configurations";
	private static final String ENVIRONMENT = "environment";

	private final IProject project;
	private final List<ICConfigurationDescription> configurations = new ArrayList<>();

	public CProjectDescription(IProject project) {
		this.project = project;
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data) {
		ICConfigurationDescription cfg = new Configuration(data);
		configurations.add(cfg);
		return cfg;
	}

	@Override
	public ICConfigurationDescription[] getConfigurations() {
		return configurations.toArray(new ICConfigurationDescription[0]);
	}

	@Override
	public ICConfigurationDescription getActiveConfiguration() {
		// This stub treats the first configuration as the active one. CDT returns the
		// configuration marked active, which need not be the first.
		return configurations.isEmpty() ? null : configurations.get(0);
	}

	public static CProjectDescription load(IProject project) {
		try {
			Preferences node = CCorePlugin.getPreferences(project).node(CONFIGURATIONS);
			if (node.childrenNames().length == 0)
				return null;
			CProjectDescription description = new CProjectDescription(project);
			for (String id : node.childrenNames()) {
				Preferences cfg = node.node(id);
				CConfigurationData data = new CConfigurationData(id, cfg.get("name", id), new Path(cfg.get("builderCWD", "")));
				data.managedBuildOn = cfg.getBoolean("managedBuildOn", true);
				Preferences env = cfg.node(ENVIRONMENT);
				for (String name : env.keys()) {
					data.environment.put(name, env.get(name, ""));
				}
				description.createConfiguration(null, data);
			}
			return description;
		} catch (BackingStoreException e) {
			return null;
		}
	}

	public void save(IProject project) throws CoreException {
		try {
			Preferences node = CCorePlugin.getPreferences(project).node(CONFIGURATIONS);
			for (String id : node.childrenNames()) {
				node.node(id).removeNode();
			}
			for (ICConfigurationDescription description : configurations) {
				CConfigurationData data = description.getConfigurationData();
				Preferences cfg = node.node(data.id);
				cfg.put("name", data.name);
				cfg.put("builderCWD", data.builderCWD.toString());
				cfg.putBoolean("managedBuildOn", data.managedBuildOn);
				Preferences env = cfg.node(ENVIRONMENT);
				for (Map.Entry<String, String> variable : data.environment.entrySet()) {
					env.put(variable.getKey(), variable.getValue());
				}
			}
			CCorePlugin.getPreferences(project).flush();
		} catch (BackingStoreException e) {
			throw new CoreException(Status.error("Cannot save the CDT settings of " + project.getName(), e));
		}
	}

	private static class Configuration implements ICConfigurationDescription, ICBuildSetting {
		private final CConfigurationData data;

		Configuration(CConfigurationData data) {
			this.data = data;
		}

		@Override
		public CConfigurationData getConfigurationData() {
			return data;
		}

		@Override
		public ICBuildSetting getBuildSetting() {
			return this;
		}

		@Override
		public IPath getBuilderCWD() {
			return data.builderCWD;
		}

		@Override
		public void setBuilderCWD(IPath path) {
			data.builderCWD = path;
		}
	}
}
