// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.make.core;

public interface IMakeCommonBuildInfo {
	public static final String BUILD_COMMAND = "buildCommand";
	public static final String BUILD_ARGUMENTS = "buildArguments";
}
