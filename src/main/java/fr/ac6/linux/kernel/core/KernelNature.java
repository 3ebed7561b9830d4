/*
 * Marks an Eclipse project as a kernel project by appending NATURE_ID to its description's nature
 * list. The nature's own configure and deconfigure hooks do nothing; it only remembers the project
 * it is attached to.
 */
package fr.ac6.linux.kernel.core;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class KernelNature implements IProjectNature {

	/** The kernel project nature, declared in plugin.xml */
	public static final String NATURE_ID = "fr.ac6.linux.kernel.kernelNature";

	private IProject project;

	public static void addNature(IProject project, IProgressMonitor monitor) throws CoreException {
		// Returning early keeps the id from being listed twice when this is called again.
		if (project.hasNature(NATURE_ID))
			return;
		IProjectDescription description = project.getDescription();
		String[] natures = description.getNatureIds();
		// The id goes after the existing natures, so two natures become three with this one last.
		// The change only takes effect once the description is set back on the project.
		String[] newNatures = Arrays.copyOf(natures, natures.length + 1);
		newNatures[natures.length] = NATURE_ID;
		description.setNatureIds(newNatures);
		project.setDescription(description, monitor);
	}

	@Override
	public void configure() throws CoreException {
	}

	@Override
	public void deconfigure() throws CoreException {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
