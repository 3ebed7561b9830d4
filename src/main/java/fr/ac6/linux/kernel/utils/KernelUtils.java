/*
 * Finds a Linux kernel source tree's arch directory and each architecture's configs directory,
 * either on the local file system or inside an Eclipse workspace project, and lists their entries.
 * Each listing method starts a progress task sized to the directory's entry count, ticks once per
 * entry and then calls done. File-based results are sorted TreeSets, while workspace results are
 * HashSets with no defined order.
 */
package fr.ac6.linux.kernel.utils;

import fr.ac6.utils.ArchiveUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class KernelUtils {
	
	private static final String SCANNING_ARCH_TASK_LABEL = "Scanning list of supported architectures...";
	private static final String SCANNING_DEFCONFIG_TASK_LABEL = "Scanning list of default configurations...";
	
	/**
	 * Returns false and leaves fDest untouched when ArchiveUtils does not recognise fArchive;
	 * returns true once extraction completes.
	 */
	public static boolean extractKernelArchive(File fArchive, File fDest, IProgressMonitor monitor) throws FileNotFoundException, IOException {
		if(ArchiveUtils.isArchive(fArchive)) {
			ArchiveUtils.extract(fArchive, fDest, monitor);
			return true;
		}
		return false;
	}

	public static boolean isKernelDirectory(File kernelRootDir) {
		if((kernelRootDir == null) || !kernelRootDir.exists())
			return false;
		
		// The root was already checked above, so this reduces to whether an "arch" child exists.
		File archDir = KernelUtils.getArchDirectory(kernelRootDir);
		if((archDir == null) || !archDir.exists())
			return false;
		
		return true;
	}
	
	/**
	 * Only builds the path; the "arch" child may not exist, so callers check it themselves.
	 */
	public static File getArchDirectory(File kernelRootDir) {
		if(kernelRootDir == null || !kernelRootDir.exists())
			return null;
		
		return new File(kernelRootDir, "arch");
	}
	
	public static File getDefConfigDirectory(File archDir) {
		if((archDir == null) || !archDir.exists())
			return null;
		
		return new File(archDir, "configs");
	}
	
	/**
	 * A missing root gives null, but a root without "arch" gives an empty set, so callers must
	 * handle both results.
	 */
	public static Set<File> getListArchs(File kernelRootDir, IProgressMonitor monitor) {
		if(kernelRootDir == null || !kernelRootDir.exists())
			return null;
		Set<File> listArchs = new TreeSet<File>();

		File archDir = getArchDirectory(kernelRootDir);
		if((archDir == null) || !archDir.exists())
			return listArchs;

		// The total counts every entry, plain files included, so the monitor ticks for each entry
		// whether or not it is added.
		monitor.beginTask(SCANNING_ARCH_TASK_LABEL, archDir.list().length);
		
		for(File childFile : archDir.listFiles()) {
			if(childFile.isDirectory()) {
				listArchs.add(childFile);
			}
			monitor.worked(1);
		}

		monitor.done();
		
		return listArchs;
	}
	
	/**
	 * A CoreException is printed, and whatever was collected before it is returned.
	 */
	public static Set<IFolder> getListArchs(IProject project, IProgressMonitor monitor) {
		if((project == null) || !project.isAccessible())
			return null;
		Set<IFolder> listArchs = new HashSet<IFolder>();
		
		IFolder archDir = project.getFolder("arch");
		try {
			monitor.beginTask(SCANNING_ARCH_TASK_LABEL, archDir.members().length);
			
			for(IResource res : archDir.members()) { 
				if(res instanceof IFolder) {
					listArchs.add((IFolder)res);
				}
				monitor.worked(1);
			}
			monitor.done();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		return listArchs;
	}
	
	/**
	 * Expects one architecture directory such as arch/arm and keeps every entry of its configs
	 * child, directories included.
	 */
	public static Set<File> getListDefConfigs(File archDir,	IProgressMonitor monitor) {
		if((archDir == null) || !archDir.exists())
			return null;
		Set<File> listDefConfs = new TreeSet<File>();
		
		File configsDir = getDefConfigDirectory(archDir);
		// configsDir cannot be null here because archDir was shown to exist.
		if(configsDir.exists()) {
			monitor.beginTask(SCANNING_DEFCONFIG_TASK_LABEL, configsDir.list().length);
			
			for(File childFile : configsDir.listFiles()) {
				listDefConfs.add(childFile);
				monitor.worked(1);
			}

			monitor.done();
		} else {
			return null;
		}

		return listDefConfs;
	}
	
	/**
	 * Keeps only IFile members and returns null on CoreException, unlike the arch listing, which
	 * returns a partial set.
	 */
	public static Set<IFile> getListDefConfigs(IFolder archDir,	IProgressMonitor monitor) {
		if((archDir == null) || !archDir.exists())
			return null;
		Set<IFile> listDefConfs = new HashSet<IFile>();
		
		IFolder configsDir = archDir.getFolder("configs");
		if(configsDir.exists()) {
			try {
				monitor.beginTask(SCANNING_DEFCONFIG_TASK_LABEL, configsDir.members().length);
			
				for(IResource res : configsDir.members()) { 
					if(res instanceof IFile) {
						listDefConfs.add((IFile)res);
					}
					monitor.worked(1);
				}
				monitor.done();
			} catch (CoreException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
		
		return listDefConfs;
	}
}
