// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class CoreModel implements ICProjectDescriptionManager {
	private static final CoreModel DEFAULT = new CoreModel();

	public static CoreModel getDefault() {
		return DEFAULT;
	}

	public ICProjectDescriptionManager getProjectDescriptionManager() {
		return this;
	}

	@Override
	public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) {
		ICProjectDescription description = loadIfExists ? getProjectDescription(project) : null;
		return description != null ? description : new CProjectDescription(project);
	}

	/** The project's stored description, or null for a project without one */
	public ICProjectDescription getProjectDescription(IProject project) {
		return CProjectDescription.load(project);
	}

	/**
	 * The write flag is ignored in this stub; in CDT it chooses between a writable and a read-only
	 * description.
	 */
	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		return getProjectDescription(project);
	}

	@Override
	public void setProjectDescription(IProject project, ICProjectDescription description) throws CoreException {
		((CProjectDescription) description).save(project);
	}
}
