// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.internal.core.pdom.indexer;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.core.resources.IProject;

public class IndexerPreferences {
	public static final String KEY_INDEXER_ID = "indexerId";
	public static final String KEY_PREFERENCE_SCOPE = "preferenceScope";
	/** The project's own indexer settings */
	public static final int SCOPE_PROJECT_PRIVATE = 1;

	public static void setScope(IProject project, int scope) {
		CCorePlugin.getPreferences(project).putInt(KEY_PREFERENCE_SCOPE, scope);
	}

	public static void set(IProject project, String key, String value) {
		CCorePlugin.getPreferences(project).put(key, value);
	}
}
