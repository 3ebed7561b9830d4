// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.make.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public interface IMakeTargetManager {
	String[] getTargetBuilders(IProject project);

	IMakeTarget createTarget(IProject project, String name, String targetBuilderID) throws CoreException;

	void addTarget(IMakeTarget target) throws CoreException;

	IMakeTarget[] getTargets(IProject project) throws CoreException;
}
