/*
 * Links the kernel settings kept in the project's .kernel manifest to the CDT build.
 * getKernelProject and saveKernelProject read and write the manifest through KernelParser.
 * setKernelBuildVariable puts ARCH, CROSS_COMPILE and LOADADDR into every build configuration's
 * environment, and syncProject calls it and then sets the "image" make target to the image format.
 * All the working methods are static and keep no state.
 */
package fr.ac6.linux.kernel.core;

import fr.ac6.linux.kernel.IKernelConstants;
import fr.ac6.linux.kernel.parser.KernelParser;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.IPDOMManager;
import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.CCoreInternals;
import org.eclipse.cdt.internal.core.pdom.indexer.IndexerPreferences;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class KernelManager {

	// Singleton manager
	private static KernelManager manager = null;

	private KernelManager() {
	};

	public static KernelManager getDefault() {
		if (manager == null) {
			manager = new KernelManager();
		}
		return manager;
	}
	
	/**
	 * Returns null when the project has no manifest file.
	 */
	public static KernelProject getKernelProject(IProject project) {
		IFile manifestFile = project.getFile(IKernelConstants.MANIFEST_FILE);
		if (manifestFile.exists()) {
			return KernelParser.read(manifestFile);
		}
		return null;
	}
	
	public static void saveKernelProject(KernelProject kernel, IProject project) {
		IFile manifestFile = project.getFile(IKernelConstants.MANIFEST_FILE);
		KernelParser.write(kernel, manifestFile);
	}
	
	/**
	 * Does nothing when the project has no CDT description; the description is fetched writable so
	 * its changes can be saved at the end.
	 */
	public static void setKernelBuildVariable(IProject project, KernelProject kernel) throws CoreException {		
		// setting build environment variables
        final ICProjectDescription projDesc = CoreModel.getDefault().getProjectDescription(project, true);
        if (projDesc == null)
            return;

        final IContributedEnvironment env = CCorePlugin.getDefault().getBuildEnvironmentManager().getContributedEnvironment();
        
        // operation 1 replaces any existing value
        for (final ICConfigurationDescription cfg : projDesc.getConfigurations()) {
        	env.addVariable(IKernelConstants.ARCH_ENVVAR, kernel.getArch(), IEnvironmentVariable.ENVVAR_REPLACE, null, cfg);
        	env.addVariable(IKernelConstants.CROSS_COMPILER_ENVVAR, kernel.getCrossCompile(), IEnvironmentVariable.ENVVAR_REPLACE, null, cfg);
        	// A null or empty load address removes LOADADDR, so a value from an earlier save does
        	// not remain.
        	if (kernel.getLoadAddr() == null || kernel.getLoadAddr().isEmpty()) {
        		env.removeVariable(IKernelConstants.LOADADDR_ENVVAR, cfg);
        	} else {
        		env.addVariable(IKernelConstants.LOADADDR_ENVVAR, kernel.getLoadAddr(), IEnvironmentVariable.ENVVAR_REPLACE, null, cfg);
        	}
        }
        // The new variables are only stored for the project by this call.
        CoreModel.getDefault().setProjectDescription(project, projDesc);
	}

	public static void syncProject(KernelProject kernel, IProject project) throws CoreException {
		setKernelBuildVariable(project, kernel);
		KernelFactory.setMakeImageTarget(project, kernel.getImageFormat());
	}
	
	/**
	 * This is the directory make runs in, set to the source directory when the project links its
	 * sources.
	 */
	public static IPath getBuildDir(IProject project) {
		ICProjectDescription cdesc = CoreModel.getDefault ().getProjectDescription (project);
		ICConfigurationDescription cfg = cdesc.getActiveConfiguration();
		return cfg.getBuildSetting().getBuilderCWD();
	}

	public static void disableIndex(IProject project) {
		// Turns off indexer
		IndexerPreferences.setScope(project, IndexerPreferences.SCOPE_PROJECT_PRIVATE);
		IndexerPreferences.set(project, IndexerPreferences.KEY_INDEXER_ID, IPDOMManager.ID_NO_INDEXER);
		// Saves the indexer preferences so the setting is kept for the project.
		CCoreInternals.savePreferences(project, false);
	}
}
