// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.CoreException;

public interface IBuilder {
	void setManagedBuildOn(boolean on) throws CoreException;

	/** The builder's working folder, an absolute path */
	String getBuildPath();

	void setBuildPath(String path);
}
