// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.core.envvar;

public interface IEnvironmentVariable {
	/** The operation that replaces any existing value */
	int ENVVAR_REPLACE = 1;
}
