// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.make.core;

import org.eclipse.cdt.make.internal.core.MakeTargetManager;

public class MakeCorePlugin {
	public static final String PLUGIN_ID = "org.eclipse.cdt.make.core";

	private static final MakeCorePlugin DEFAULT = new MakeCorePlugin();

	private final IMakeTargetManager targetManager = new MakeTargetManager();

	public static MakeCorePlugin getDefault() {
		return DEFAULT;
	}

	public IMakeTargetManager getTargetManager() {
		return targetManager;
	}
}
