/*
 * Sets up Eclipse CDT projects that build a Linux kernel with plain make instead of CDT's managed
 * build. createProject makes the workspace project with one cross-GCC configuration, the indexer
 * off and managed build off, then adds the kernel nature. The project is then filled by linking or
 * copying a source directory (populateProjectFromDir) or by extracting an archive into it
 * (populateProjectFromArchive). createDefaultMakeTargets registers seven make targets that each
 * pass O=_build, and setMakeImageTarget later changes the goal of the one named "image", so it
 * only has an effect once those targets exist. createKernel packs kernel settings into a
 * KernelProject.
 */
package fr.ac6.linux.kernel.core;

import fr.ac6.linux.kernel.IKernelConstants;
import fr.ac6.linux.kernel.KernelPlugin;
import fr.ac6.linux.kernel.utils.CopyDirVisitor;
import fr.ac6.utils.ArchiveUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.IPDOMManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.internal.core.pdom.indexer.IndexerPreferences;
import org.eclipse.cdt.make.core.IMakeCommonBuildInfo;
import org.eclipse.cdt.make.core.IMakeTarget;
import org.eclipse.cdt.make.core.IMakeTargetManager;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

public class KernelFactory {

	/**
	 * Extension toolchain looked up by getToolChain; if no toolchain has this id, the
	 * configuration is created from a null toolchain.
	 */
	public static final String CROSS_GCC_TOOLCHAIN_ID = "cdt.managedbuild.toolchain.gnu.cross.base";

	// Kernel default configuration name. 
	public final static String KERNEL_PROJECT_DEFAULT_CONFIGNAME = "Kernel Configuration";

	/**
	 * The name must be non-null and not blank, or Assert throws before anything is created; if the
	 * project already exists it is returned unchanged, but the kernel nature is still added.
	 */
	public static IProject createProject(final String projectName, final URI location, final IProgressMonitor monitor)
			throws CoreException {
		Assert.isNotNull(projectName);
		Assert.isTrue(projectName.trim().length() > 0);
		final IProject project = createBaseProject(projectName, location, monitor);

		KernelNature.addNature(project, monitor);

		return project;
	}

	/**
	 * Only a project that does not exist yet is set up; an existing project is returned without
	 * touching its CDT settings.
	 */
	private static IProject createBaseProject(final String projectName, final URI location,
			final IProgressMonitor monitor) throws CoreException {
		IProject newProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

		if (!newProject.exists()) {
			URI projectLocation = location;
			IProjectDescription desc = newProject.getWorkspace().newProjectDescription(newProject.getName());
			// A location equal to the workspace root is turned into null, which makes Eclipse use
			// the default location under the root instead of putting the project at the root
			// itself.
			if (location != null && ResourcesPlugin.getWorkspace().getRoot().getLocationURI().equals(location)) {
				projectLocation = null;
			}

			desc.setLocationURI(projectLocation);
			newProject = CCorePlugin.getDefault().createCDTProject(desc, newProject, monitor);

			// Four units of work, one reported after each of the four setup steps below.
			SubMonitor subMonitor = SubMonitor.convert(monitor, 4);

			// Add default cross compiler
			ICProjectDescriptionManager mngr = CoreModel.getDefault().getProjectDescriptionManager();
			ICProjectDescription des = mngr.createProjectDescription(newProject, false);
			ManagedProject mProj = new ManagedProject(des);
			ManagedBuildInfo info = ManagedBuildManager.createBuildInfo(newProject);
			info.setManagedProject(mProj);
			subMonitor.worked(1); // subTask
			IToolChain toolChain = getToolChain();
			// With no cross toolchain, "0" is used as the base for the configuration id.
			String toolChainId = (toolChain == null ? "0" : toolChain.getId());
			Configuration config = new Configuration(mProj, (ToolChain) toolChain,
					ManagedBuildManager.calculateChildId(toolChainId, null), KernelFactory.KERNEL_PROJECT_DEFAULT_CONFIGNAME);
			// The configuration data is registered with the description and the configuration is
			// then pointed back at it; both links are needed before the description is saved.
			ICConfigurationDescription cfgDes = des.createConfiguration(
					"org.eclipse.cdt.managedbuilder.core.configurationDataProvider", config.getConfigurationData());
			config.setConfigurationDescription(cfgDes);
			config.exportArtifactInfo();
			subMonitor.worked(1); // subTask
			
			// Turns off indexer
			IndexerPreferences.setScope(newProject, IndexerPreferences.SCOPE_PROJECT_PRIVATE);
			IndexerPreferences.set(newProject, IndexerPreferences.KEY_INDEXER_ID, IPDOMManager.ID_NO_INDEXER);
			subMonitor.worked(1); // subTask
			
			// Disable managed build; make runs in the kernel's root, O=_build builds into a separate folder
			IBuilder bld = config.getEditableBuilder();
			if (bld != null) {
				bld.setManagedBuildOn(false);
			}
			subMonitor.worked(1); // subTask

			// The steps above only change the in-memory description; nothing is stored for the
			// project until this call.
			mngr.setProjectDescription(newProject, des);
		}

		return newProject;
	}

	private static IToolChain getToolChain() {
		return ManagedBuildManager.getExtensionToolChain(CROSS_GCC_TOOLCHAIN_ID);
	}

	/**
	 * Missing parent folders are created first, recursing upward until the parent is the project,
	 * so folders are made from the top down; an existing folder is left as is.
	 */
	private static void createFolder(final IFolder folder, final IProgressMonitor monitor) throws CoreException {
		final IContainer parent = folder.getParent();

		if (parent instanceof IFolder) {
			if (!((IFolder) parent).exists()) {
				createFolder((IFolder) parent, monitor);
			}
		}
		if (!folder.exists()) {
			folder.create(false, true, monitor);
		}
	}

	/**
	 * Parent folders are created as in createFolder; an existing file is not overwritten, and the
	 * input stream is then not read.
	 */
	private static void createFile(final IFile file, final InputStream input, final IProgressMonitor monitor)
			throws CoreException {
		final IContainer parent = file.getParent();
		if (parent instanceof IFolder) {
			if (!((IFolder) parent).exists()) {
				createFolder((IFolder) parent, monitor);
			}
		}
		if (!file.exists()) {
			file.create(input, true, monitor);
		}
	}

	/**
	 * With copyRes false, each top-level entry of srcLoc is linked into the project and every
	 * configuration's builder directory is set to srcLoc, so make runs in the source tree; with
	 * copyRes true, the whole tree is copied into the project folder. Failures are shown in an
	 * error dialog and not rethrown, so callers cannot tell whether it worked.
	 */
	public static void populateProjectFromDir(final IProject project, final String srcLoc, final boolean copyRes,
			final IProgressMonitor monitor) {
		try {
			// Fill project with kernel source
			if (!copyRes) {
				File srcFile = new File(srcLoc);
				// Convert to absolute path
				IPath buildPath = new Path(srcFile.getAbsolutePath());
                // srcLoc must name a readable directory: otherwise listFiles returns null and the
                // loop throws a NullPointerException, which neither catch below handles.
                for (File childFile : srcFile.listFiles()) {

                    monitor.setTaskName("Linking " + childFile.getName());
                    // Don't link hidden entries nor entries starting with '_' (such as the build folder)
                    if (childFile.getName().startsWith(".")
								|| childFile.getName().startsWith("_")) {
						continue;
					}

                    IPath path = new Path(childFile.getAbsolutePath());
 
					// Don't overwrite existing resources
                    if (new File(project.getLocation().toOSString(),childFile.getName()).exists()) {
						continue;
					}

                    // create link
					if (childFile.isDirectory()) {
                        IFolder folder = project.getFolder(childFile.getName());

						folder.createLink(path, IResource.NONE, monitor);
                    } else if (childFile.isFile()) {
                        IFile file = project.getFile(childFile.getName());

						file.createLink(path, IResource.NONE, monitor);
					}
				}

                ICProjectDescription cdesc = CoreModel.getDefault ().getProjectDescription (project);
                for (ICConfigurationDescription cCfg : cdesc.getConfigurations()) {
                    // Builder directory is the absolute source path; KernelManager.getBuildDir
                    // reads it back from the active configuration.
                    cCfg.getBuildSetting().setBuilderCWD(buildPath);
				}
                CoreModel.getDefault ().setProjectDescription (project, cdesc);

			} else {

	            // Copy sources into the project
	            File srcFile = new File(srcLoc);
	            File dstFile = new File(project.getLocation().toOSString());
	            
	            // In the copy branch the builder directory is not changed.
	            Files.walkFileTree(srcFile.toPath(), new CopyDirVisitor(srcFile.toPath(), dstFile.toPath(),monitor));
			}
		} catch (CoreException e) {
			KernelPlugin.errorDialog("Create Kernel project", "Cannot import kernel sources",
					e);
			e.printStackTrace();
		} catch (IOException e) {
			KernelPlugin.errorDialog("Create Kernel project", "Cannot open kernel project",
					e);
			e.printStackTrace();
		}
	}

	public static void populateProjectFromArchive(final IProject project, final String archiveLoc, final IProgressMonitor monitor) {
		File archiveFile = new File(archiveLoc);
		
			try {
				// The archive is extracted straight into the project's location on disk.
				ArchiveUtils.extract(archiveFile,new File(project.getLocationURI()), 1, monitor);
			} catch (FileNotFoundException e) {
				KernelPlugin.errorDialog("Create Kernel project", "Cannot extract kernel sources", e);
				e.printStackTrace();
			} catch (IOException e) {
				KernelPlugin.errorDialog("Create Kernel project", "Cannot extract kernel sources", e);
				e.printStackTrace();
			}
	}
	
	/**
	 * Uses the first builder id of the project, so the project must have at least one make target
	 * builder or id[0] throws; each call adds a new set of seven targets.
	 */
	public static void createDefaultMakeTargets(final IProject project)
			throws CoreException {
		IMakeTargetManager targetManager = MakeCorePlugin.getDefault().getTargetManager();
		String[] id = targetManager.getTargetBuilders(project);
		// Create default targets
		IMakeTarget[] target = new IMakeTarget[7];
		target[0] = targetManager.createTarget(project, "menuconfig", id[0]);
		target[1] = targetManager.createTarget(project, "gconfig", id[0]);
		target[2] = targetManager.createTarget(project, "xconfig", id[0]);
		target[3] = targetManager.createTarget(project, "image", id[0]);
		target[4] = targetManager.createTarget(project, "dtbs", id[0]);
		target[5] = targetManager.createTarget(project, "clean", id[0]);
		target[6] = targetManager.createTarget(project, "mrproper", id[0]);
		// menuconfig runs in a terminal
		target[0].setBuildAttribute(IMakeCommonBuildInfo.BUILD_COMMAND, "xterm");
		target[0].setBuildAttribute(IMakeCommonBuildInfo.BUILD_ARGUMENTS,
				"-e \"make O=_build menuconfig  || sleep 1d \"");
		// Starts at 1 so the xterm command and arguments of target 0 are kept.
		for (int i = 1; i < target.length; i++) {
			target[i].setUseDefaultBuildCmd(false);
			target[i].setBuildAttribute(IMakeCommonBuildInfo.BUILD_COMMAND,"make");
			target[i].setBuildAttribute(IMakeCommonBuildInfo.BUILD_ARGUMENTS,"O=_build");
		}
		// Empty because the menuconfig goal is already in the xterm arguments; for the others the
		// goal is appended, e.g. "image" runs make O=_build zImage.
		target[0].setBuildAttribute(IMakeTarget.BUILD_TARGET, "");
		target[1].setBuildAttribute(IMakeTarget.BUILD_TARGET, "gconfig");
		target[2].setBuildAttribute(IMakeTarget.BUILD_TARGET, "xconfig");
		target[3].setBuildAttribute(IMakeTarget.BUILD_TARGET, IKernelConstants.IMAGE_ZIMAGE);
		target[4].setBuildAttribute(IMakeTarget.BUILD_TARGET, "dtbs");
		target[5].setBuildAttribute(IMakeTarget.BUILD_TARGET, "clean");
		target[6].setBuildAttribute(IMakeTarget.BUILD_TARGET, "mrproper");
		// Targets are added to the manager only after all their attributes are set.
		for (int i = 0; i < target.length; i++) {
			targetManager.addTarget(target[i]);
		}
	}

	/**
	 * Every target named "image" gets the new goal; if there is none, nothing changes and no error
	 * is raised.
	 */
	public static void setMakeImageTarget(final IProject project, final String targetValue)
			throws CoreException {
		IMakeTargetManager targetManager = MakeCorePlugin.getDefault().getTargetManager();
		IMakeTarget[] targets = targetManager.getTargets(project);
		for (IMakeTarget target : targets) {
			if (target.getName().equals("image")){
				target.setBuildAttribute(IMakeTarget.BUILD_TARGET, targetValue);
			}
		}
	}

	/**
	 * The arguments go into a map under KernelProject's keys, which its map constructor reads
	 * back; null arguments become null fields.
	 */
	public static KernelProject createKernel(final String kernelName, final String arch, final String crossCompile, final String defConfig,final String imageFormat, final String loadAddr) {		
		Map<String,String> mapData = new HashMap<>();
		mapData.put(KernelProject.KERNEL_NAME, kernelName);
		mapData.put(KernelProject.ARCH, arch);
		mapData.put(KernelProject.CROSS_COMPILE, crossCompile);
		mapData.put(KernelProject.DEFCONFIG, defConfig);
		mapData.put(KernelProject.OUTPUT_IMAGE, imageFormat);
		mapData.put(KernelProject.LOADADDR, loadAddr);
		return new KernelProject(mapData);
	}

	public static KernelProject createKernel() {
		return new KernelProject();
	}

}
