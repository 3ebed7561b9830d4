// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.Path;

/** A configuration and its builder, over the configuration's data */
public class Configuration implements IConfiguration, IBuilder {
	private final CConfigurationData data;

	/** The builder's working folder starts as the project's location */
	public Configuration(ManagedProject managedProject, ToolChain toolChain, String id, String name) {
		this(new CConfigurationData(id, name, managedProject.description.getProject().getLocation()));
	}

	public Configuration(CConfigurationData data) {
		this.data = data;
	}

	public CConfigurationData getConfigurationData() {
		return data;
	}

	public void setConfigurationDescription(ICConfigurationDescription cfgDes) {
		// The description holds this configuration's data already
	}

	public void exportArtifactInfo() {
		// No build artifact is described by this stand-in
	}

	public IBuilder getEditableBuilder() {
		return this;
	}

	@Override
	public IBuilder getBuilder() {
		return this;
	}

	@Override
	public void setManagedBuildOn(boolean on) {
		data.managedBuildOn = on;
	}

	@Override
	public String getBuildPath() {
		return data.builderCWD.toOSString();
	}

	@Override
	public void setBuildPath(String path) {
		data.builderCWD = new Path(path);
	}
}
