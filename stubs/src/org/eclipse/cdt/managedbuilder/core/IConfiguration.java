// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {
	IBuilder getBuilder();
}
