/*
 * Creates a Linux kernel project from two wizard pages: the standard creation page supplies the
 * project name and an optional location, and NewKernelWizardPage supplies the source type, source
 * path, copy flag, architecture and cross-compile prefix. performFinish copies those values into
 * fields on the UI thread, then runs a forked, cancelable job that creates the project, stores the
 * kernel settings, fills the project from a directory or an archive, adds default make targets and
 * refreshes it. On cancel or a CoreException, the partly built project is deleted if it exists and
 * the error is logged. Finish succeeds only when the project exists afterwards.
 */
package fr.ac6.linux.kernel.ui.wizards;

import fr.ac6.linux.kernel.KernelPlugin;
import fr.ac6.linux.kernel.core.KernelFactory;
import fr.ac6.linux.kernel.core.KernelManager;
import fr.ac6.linux.kernel.core.KernelProject;
import fr.ac6.linux.kernel.ui.KernelUIMessages;
import fr.ac6.linux.kernel.ui.wizards.pages.NewKernelWizardPage;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class NewKernelWizard extends Wizard implements INewWizard {
	
	/**
	 * Pages are shown in the order addPages adds them: project name and location first, then the
	 * kernel configuration page.
	 */
	private WizardNewProjectCreationPage _pageCreation;
	private NewKernelWizardPage _pageConfiguration;

	/**
	 * Assigned inside the background job and read after it returns to decide cleanup and the
	 * finish result.
	 */
	private IProject project;
	private String name;
	private URI location;
	
	/**
	 * Values are copied from the configuration page before the job starts, so the forked thread
	 * never has to read SWT widgets.
	 */
	private Map<String, Object> mapProps;
	private String srcType;
	private String srcLoc;
	private boolean srcCopy;
	
	private String arch, crossCompile;

	public NewKernelWizard() {
		super();
		// Lets getContainer().run in performFinish show a progress bar and a cancel button in the
		// wizard dialog.
		setNeedsProgressMonitor(true);
	}

	/**
	 * Initialize the Wizard
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle(WizardMessages.getString("wizard.NewKernelWizard.title"));
	}

	@Override
	public void addPages() {
		super.addPages();
		
		_pageCreation = new WizardNewProjectCreationPage(
				WizardMessages.getString("wizard.page.WizardNewProjectCreationPage.title"));
		_pageCreation.setTitle(WizardMessages.getString("wizard.page.WizardNewProjectCreationPage.title"));
		_pageCreation.setDescription(WizardMessages.getString("wizard.page.WizardNewProjectCreationPage.desc"));
		
		_pageConfiguration = new NewKernelWizardPage(
				WizardMessages.getString("wizard.page.WizardNewProjectConfigPage.title"));

		addPage(_pageCreation);
		addPage(_pageConfiguration);
	}

	@Override
	public boolean performFinish() {
		
		// Get wizard form informations
		name = _pageCreation.getProjectName();
		
		// Stays null when the page uses the default location; only a custom location is passed to
		// createProject.
		location = null;
		if (!_pageCreation.useDefaults()) {
			location = _pageCreation.getLocationURI();
			System.err.println("location: " + location.toString());
		}
		
		mapProps = _pageConfiguration.getData(); 
		// srcType is "directory" or "archive" as produced by the page's getSrcType, and the job
		// compares against those exact strings.
		srcType = (String) mapProps.get(NewKernelWizardPage.SOURCE_TYPE);
		srcLoc = (String) mapProps.get(NewKernelWizardPage.SOURCE_LOC);
		// Unboxes the Boolean that getData stores under SOURCE_COPY.
		srcCopy = (boolean) mapProps.get(NewKernelWizardPage.SOURCE_COPY);
		arch = (String) mapProps.get(NewKernelWizardPage.ARCH_VALUE);
		crossCompile = (String) mapProps.get(NewKernelWizardPage.PREFIX_VALUE);
		
		try {
			// fork=true runs the job off the UI thread, and cancelable=true lets a user cancel
			// surface as OperationCanceledException from subMonitor.split.
			getContainer().run(true, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						// Init progress monitor
						SubMonitor subMonitor = SubMonitor.convert(monitor, "Create new kernel project", 100);
						
						// Create the new Eclipse linux kernel project
						project = KernelFactory.createProject(name, location, subMonitor.split(30, SubMonitor.SUPPRESS_ALL_LABELS));
						
						KernelManager.disableIndex(project);
						
						KernelProject kernel = new KernelProject();
						
						kernel.setName(name);
						kernel.setArch(arch);
						kernel.setCrossCompile(crossCompile);
						// The load address starts empty because the configuration page has no
						// field for it.
						kernel.setLoadAddr("");
						
						KernelManager.setKernelBuildVariable(project, kernel);
						KernelManager.saveKernelProject(kernel, project);
						
						// Populate the project with the selected kernel
						if (srcType.equals("directory")) {
							// Populate from the selected directory
							KernelFactory.populateProjectFromDir(project, srcLoc, srcCopy, subMonitor.split(60, SubMonitor.SUPPRESS_NONE));
						} else if (srcType.equals("archive")) {
							// Copy and untar the selected archive
							KernelFactory.populateProjectFromArchive(project, srcLoc, subMonitor.split(60, SubMonitor.SUPPRESS_NONE));
						}
						
						// The 100 ticks are split 30 for creation, 60 for population and 10 for
						// the refresh. Example: if srcType matched neither branch, 70 ticks
						// remain, and resetting the remainder to 10 drops the unused 60 so the
						// refresh still takes the bar to its end.
						subMonitor.setWorkRemaining(10);
						subMonitor.subTask("Create build target...");
						
						KernelFactory.createDefaultMakeTargets(project);
						
						// The refresh makes the workspace see the files written to disk by the
						// population and make-target steps.
						project.refreshLocal(IProject.DEPTH_INFINITE, subMonitor.split(10, SubMonitor.SUPPRESS_SUBTASK));
						
						subMonitor.done();
					} catch (OperationCanceledException oce) {
						// Cancellation is handled inside the job, so run returns normally and the
						// outer catch blocks are skipped; performFinish then returns false if this
						// delete succeeded.
						if (project != null && project.exists()) {
							try {
								project.delete(true, monitor);
							} catch (CoreException ce) {
								ce.printStackTrace();
							}
						}

						// Send error to the user
						KernelPlugin.logException(oce, KernelUIMessages.KernelWizard_NewKernel_error_title, KernelUIMessages.KernelWizard_NewKernel_error_message_failed);
					} catch (CoreException ce) {
						ce.printStackTrace();
						// Wrapping is the only way a checked CoreException can leave
						// IRunnableWithProgress.run; the outer catch does the cleanup.
						throw new InvocationTargetException(ce);
					}
				}
			});
			
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
			// project may still be null if the failure happened inside createProject itself.
			if (project != null && project.exists()) {
				try {
					project.delete(true, new NullProgressMonitor());
				} catch (CoreException ce) {
					ce.printStackTrace();
				}
			}

			// Send error to the user
			KernelPlugin.logException(ite, KernelUIMessages.KernelWizard_NewKernel_error_title, KernelUIMessages.KernelWizard_NewKernel_error_message_failed);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			// Send error to the user
			KernelPlugin.logException(ie, KernelUIMessages.KernelWizard_NewKernel_error_title, KernelUIMessages.KernelWizard_NewKernel_error_message_interrupted);
		}
		
		// Returning false keeps the wizard dialog open, which happens whenever a failure path
		// above deleted the project or none was created.
		return project != null && project.exists();
	}
}
