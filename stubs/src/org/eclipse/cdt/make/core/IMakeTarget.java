// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.make.core;

import org.eclipse.core.runtime.CoreException;

public interface IMakeTarget extends IMakeCommonBuildInfo {
	public static final String BUILD_TARGET = "buildTarget";

	String getName();

	void setBuildAttribute(String name, String value) throws CoreException;

	void setUseDefaultBuildCmd(boolean useDefault) throws CoreException;
}
