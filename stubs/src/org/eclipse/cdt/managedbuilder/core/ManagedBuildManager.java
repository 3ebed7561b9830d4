// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.managedbuilder.core;

import java.io.File;
import java.net.URI;
import java.util.Random;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedBuildInfo;
import org.eclipse.core.resources.IProject;

public class ManagedBuildManager {
	private static final Random random = new Random();

	/**
	 * The project is ignored here and the new info is not attached to it, unlike CDT, which
	 * registers it with the project.
	 */
	public static ManagedBuildInfo createBuildInfo(IProject project) {
		return new ManagedBuildInfo();
	}

	/** No tool-chain is installed with this stand-in */
	public static IToolChain getExtensionToolChain(String id) {
		return null;
	}

	public static String calculateChildId(String superId, String suffix) {
		return superId + "." + (suffix != null ? suffix : Integer.toString(random.nextInt(Integer.MAX_VALUE)));
	}

	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfgDes) {
		return new Configuration(cfgDes.getConfigurationData());
	}

	public static URI getBuildLocationURI(IConfiguration config, IBuilder builder) {
		return new File(builder.getBuildPath()).toURI();
	}
}
