// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.internal.core;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.core.resources.IProject;
import org.osgi.service.prefs.BackingStoreException;

public class CCoreInternals {
	public static void savePreferences(IProject project, boolean newProject) {
		try {
			CCorePlugin.getPreferences(project).flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
}
