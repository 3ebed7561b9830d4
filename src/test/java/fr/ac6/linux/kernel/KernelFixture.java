package fr.ac6.linux.kernel;

import fr.ac6.linux.kernel.core.KernelFactory;
import fr.ac6.linux.kernel.core.KernelManager;
import fr.ac6.linux.kernel.core.KernelProject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.NullProgressMonitor;

/** Kernel-shaped source trees, and projects made from them as NewKernelWizard.performFinish makes them */
public class KernelFixture {

	/**
	 * A kernel tree: arch/arm (two defconfigs), arch/arm64 (one), an executable script and a link to it,
	 * hidden and "_" entries, and a Makefile whose defconfig and menuconfig targets write into O
	 */
	public static Path kernelTree(Path root) throws IOException {
		// Tests expect architectures arm and arm64, and multi_v7_defconfig and vexpress_defconfig
		// for arm.
		write(root.resolve("arch/arm/configs/multi_v7_defconfig"), "CONFIG_ARM=y\n");
		write(root.resolve("arch/arm/configs/vexpress_defconfig"), "CONFIG_ARM=y\n");
		write(root.resolve("arch/arm64/configs/defconfig"), "CONFIG_ARM64=y\n");
		write(root.resolve("scripts/setlocalversion"), "#!/bin/sh\n");
		// Tests check that the execute bit survives copying and extraction.
		Files.setPosixFilePermissions(root.resolve("scripts/setlocalversion"), PosixFilePermissions.fromString("rwxr-xr-x"));
		// A relative target keeps the link valid wherever the tree is copied or extracted.
		Files.createSymbolicLink(root.resolve("scripts/link"), Paths.get("setlocalversion"));
		// Hidden and "_" entries that linked sources must leave out.
		write(root.resolve(".git/HEAD"), "ref\n");
		write(root.resolve("_build/old"), "old\n");
		// Each rule records where and how make ran: "$@", ARCH and CROSS_COMPILE, or the shell's
		// working folder ("$$" keeps "$" from make), into $(O).
		write(root.resolve("Makefile"), "%defconfig:\n\tmkdir -p $(O) && echo \"$@ $(ARCH) $(CROSS_COMPILE)\" > $(O)/.config\n"
				+ "menuconfig:\n\tmkdir -p $(O) && echo \"$$PWD $(ARCH) $(CROSS_COMPILE)\" > $(O)/menuconfig\n");
		return root;
	}

	private static void write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes());
	}

	/** The steps of NewKernelWizard.performFinish, whose first page needs a running workbench */
	public static IProject createProject(String name, String srcType, String srcLoc, boolean srcCopy, String arch, String crossCompile) throws Exception {
		EclipseRuntime.start();
		NullProgressMonitor monitor = new NullProgressMonitor();
		IProject project = KernelFactory.createProject(name, null, monitor);
		KernelManager.disableIndex(project);
		KernelProject kernel = new KernelProject();
		kernel.setName(name);
		kernel.setArch(arch);
		kernel.setCrossCompile(crossCompile);
		// An empty load address; the tests expect no LOADADDR variable for it.
		kernel.setLoadAddr("");
		KernelManager.setKernelBuildVariable(project, kernel);
		KernelManager.saveKernelProject(kernel, project);
		// Any source type other than "directory" is taken as an archive; srcCopy matters only for
		// a directory.
		if (srcType.equals("directory")) {
			KernelFactory.populateProjectFromDir(project, srcLoc, srcCopy, monitor);
		} else {
			KernelFactory.populateProjectFromArchive(project, srcLoc, monitor);
		}
		KernelFactory.createDefaultMakeTargets(project);
		// Makes the workspace see the files written on disk.
		project.refreshLocal(IProject.DEPTH_INFINITE, monitor);
		return project;
	}

	/** The build variables that the project's configuration holds */
	public static Map<String, String> buildVariables(IProject project) {
		return CoreModel.getDefault().getProjectDescription(project).getActiveConfiguration().getConfigurationData().environment;
	}

	/** A setting that the CDT stand-in keeps with the project */
	public static String stored(IProject project, String qualifier, String node, String key) {
		// Null when the key is not set.
		return new ProjectScope(project).getNode(qualifier).node(node).get(key, null);
	}
}
