// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.core.settings.model.extension;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.IPath;

/** A configuration's settings, shared by its description and its managed build view */
public class CConfigurationData {
	public final String id;
	public final String name;
	/** The builder's working folder */
	public IPath builderCWD;
	public boolean managedBuildOn = true;
	public final Map<String, String> environment = new TreeMap<>();

	public CConfigurationData(String id, String name, IPath builderCWD) {
		this.id = id;
		this.name = name;
		this.builderCWD = builderCWD;
	}
}
