/*
 * Project property page for a kernel project's build settings: cross-compiler prefix, image
 * format, load address, architecture and default configuration. createContents builds the form.
 * initialize then fills the combos from the project's arch folders and defconfig files and from
 * the stored KernelProject. OK and Apply copy the widget texts back into that KernelProject and
 * hand it to KernelManager to sync and save. Two buttons run make: one applies the selected
 * defconfig, the other opens menuconfig in an xterm. The widget fields are shared by the form,
 * initialize, the listeners and performApply, so createFormSection must run before initialize.
 */
package fr.ac6.linux.kernel.ui.properties;

import fr.ac6.linux.kernel.KernelPlugin;
import fr.ac6.linux.kernel.core.KernelManager;
import fr.ac6.linux.kernel.core.KernelProject;
import fr.ac6.linux.kernel.ui.IKernelUIConstants;
import fr.ac6.linux.kernel.utils.KernelUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class KernelPropertyPage extends PropertyPage implements IWorkbenchPropertyPage {
	private Text ccPrefixText;
	private Combo imageCombo;
	private Text loadAddrText;
	private Combo archCombo;
	private Combo defconfigCombo;
	private Button setDefConfigBtn;
	private Button setConfigBtn;
	private Composite composite;
	/**
	 * Assigned only in initialize, from KernelManager; performApply writes the form values into
	 * this object before saving it.
	 */
	private KernelProject fkernel;
	
	
	/**
	 * Returns null when the page has no element or the element does not adapt to IProject.
	 */
	private IProject getProject() {
		IProject project = null;
		IAdaptable adaptable = getElement();
		if (adaptable != null) {
			project = adaptable.getAdapter(IProject.class);
		}
		return project;
	}
	
	private void initialize() {
		IProject project = getProject();
		// Each folder name serves both as the combo item and as the setData key, so the folder can
		// be looked up again from the selected text.
		Set<IFolder> listArchs = KernelUtils.getListArchs(project, new NullProgressMonitor());
		for (IFolder archFolder : listArchs) {
			archCombo.add(archFolder.getName());
			archCombo.setData(archFolder.getName(), archFolder);
		}
		// The combo is read-only, so setText in initialize shows a stored format only if it is one
		// of these items.
		imageCombo.add("vmlinux");
		imageCombo.add("Image");
		imageCombo.add("uImage");
		imageCombo.add("zImage");
		imageCombo.add("bootpImage");
		imageCombo.add("xipImage");
		if (project != null) {
			fkernel = KernelManager.getKernelProject(project);
			if (fkernel != null) {
				if (fkernel.getArch() != null) {
					// The architecture goes first because its defconfig files must be loaded into
					// the read-only defconfig combo before setText can select one of them.
					archCombo.setText(fkernel.getArch());
					updateDefConfig((IFolder) archCombo.getData(archCombo.getText()));
				}
				if (fkernel.getDefConfig() != null) {
					defconfigCombo.setText(fkernel.getDefConfig());
				}
				if (fkernel.getCrossCompile() != null) {
					ccPrefixText.setText(fkernel.getCrossCompile());
				}
				if (fkernel.getImageFormat() != null) {
					imageCombo.setText(fkernel.getImageFormat());
				}
				if (fkernel.getLoadAddr() != null) {
					loadAddrText.setText(fkernel.getLoadAddr());
				}
			}
		}
	}
	
	@Override
	protected Control createContents(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		composite.setBounds(parent.getBounds());
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(gd);
		createFormSection(composite);

		// Needs the widgets created by createFormSection above.
		initialize();

		return composite;
	}
	
	public void createFormSection(Composite parent ) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Three columns: a label in the first and its field spanning two. The defconfig row
		// instead splits into the combo and a button column.
		composite.setLayout(new GridLayout( 3, false ));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(gd);

		// Cross compile prefix
		Label label = new Label (composite, SWT.NONE);
		label.setText(IKernelUIConstants.CROSS_COMPILER_PREFIX_LABEL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		ccPrefixText = new Text (composite, SWT.BORDER);
		ccPrefixText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		createHorizontalSeparator(composite,3);
		
		// image-type
		label = new Label (composite, SWT.NONE);
		label.setText(IKernelUIConstants.OUTPUT_IMAGE_LABEL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		imageCombo = new Combo (composite, SWT.READ_ONLY);
		imageCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// load-addr
		label = new Label (composite, SWT.NONE);
		label.setText(IKernelUIConstants.LOAD_ADDR_LABEL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		loadAddrText = new Text (composite, SWT.BORDER);
		loadAddrText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		createHorizontalSeparator(composite,3);
		
		// arch
		label = new  Label (composite, SWT.NONE);
		label.setText(IKernelUIConstants.ARCHITECTURE_LABEL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		archCombo = new Combo (composite, SWT.READ_ONLY);
		archCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		// default configuration
		label = new  Label (composite, SWT.NONE);
		label.setText(IKernelUIConstants.DEFCONFIG_LABEL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		defconfigCombo = new Combo (composite, SWT.READ_ONLY);
		defconfigCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Composite btnComposite = new Composite(composite, SWT.NONE);
		btnComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnComposite.setLayout(new GridLayout());
		
		setDefConfigBtn = new Button(btnComposite, SWT.PUSH);
		setDefConfigBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		setDefConfigBtn.setText("Apply config");
		setDefConfigBtn.addSelectionListener(new SetDefConfigListener());
		
		setConfigBtn = new Button(btnComposite, SWT.PUSH);
		setConfigBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		setConfigBtn.setText("Configure...");
		setConfigBtn.addSelectionListener(new ConfigureListener());
	}
	
	public void createHorizontalSeparator(Composite parent, int horizontalSpan) {
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, horizontalSpan, 1);
		separator.setLayoutData(gd);
	}
	
	
	/**
	 * Appends items without clearing the combo; a null list from KernelUtils leaves the combo
	 * unchanged.
	 */
	private void updateDefConfig(IFolder archDir) {
		Set<IFile> listDefConfigs = KernelUtils.getListDefConfigs(archDir, new NullProgressMonitor());
		if (listDefConfigs == null)
			return;
		for (IFile defconfFile : listDefConfigs) {
			defconfigCombo.add(defconfFile.getName());
			defconfigCombo.setData(defconfFile.getName(), defconfFile);
		}
	}
	
	public class SetDefConfigListener implements SelectionListener {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// asyncExec runs the make call later on the UI thread, and waitFor then holds that
			// thread until make exits.
			getShell().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					IProject project = getProject();
					ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(project);
					// The working directory is the build location of the project's active CDT
					// configuration.
					IConfiguration config = ManagedBuildManager.getConfigurationForDescription(cdesc.getActiveConfiguration());
					URI workingDirectoryURI = ManagedBuildManager.getBuildLocationURI(config, config.getBuilder());
					String arch = archCombo.getText();
					String prefix = ccPrefixText.getText();
					String defConfig = defconfigCombo.getText();
					// Runtime.exec(String) splits on whitespace without a shell. For example, arm,
					// arm-linux-gnueabi- and multi_v7_defconfig give the tokens make, ARCH=arm,
					// CROSS_COMPILE=arm-linux-gnueabi-, O=_build and multi_v7_defconfig.
					String cmdLine = "make ARCH=" + arch + " CROSS_COMPILE=" + prefix + " O=" + "_build" + " " + defConfig ;
					try {
						Process process = Runtime.getRuntime().exec(cmdLine, null, new File(workingDirectoryURI));
						int res = process.waitFor();
						// A nonzero exit shows no dialog; only a successful run reports the chosen
						// defconfig.
						if (res == 0) {
							MessageDialog.openInformation(getShell(), "Kernel configuration", "Set " + defConfig + " as default configuration");
						}
					} catch (IOException e) {
						KernelPlugin.logException(e, "Configure kernel error", "Could not open configuration page");
						e.printStackTrace();
					} catch (InterruptedException e) {
						KernelPlugin.logException(e, "Configure kernel error", "Could not open configuration page");
						e.printStackTrace();
					}
				}

			});
		}
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	
	public class ConfigureListener implements SelectionListener {

		@Override
		public void widgetSelected(SelectionEvent e) {
			getShell().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					IProject project = getProject();
					// Field values are passed as positional shell arguments, never parsed as shell code
					String[] cmdLine = {"xterm", "-e", "/bin/bash", "-c", "make ARCH=\"$0\" CROSS_COMPILE=\"$1\" O=_build menuconfig || sleep 1d", archCombo.getText(), ccPrefixText.getText()};
					// If make fails, "sleep 1d" keeps the xterm window open with its output
					// visible.
					try {
						// Runs in the directory from KernelManager.getBuildDir and does not wait,
						// so the refresh below may happen while menuconfig is still running.
						Runtime.getRuntime().exec(cmdLine, null, KernelManager.getBuildDir(project).toFile());
						// The refresh lets the workspace see the files that make writes under
						// _build.
						IFolder eclipseBuildFolder = project.getFolder("_build");
						eclipseBuildFolder.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
					} catch (IOException e) {
						KernelPlugin.logException(e, "Applying config error", "Could not set default configuration to kernel project");
						e.printStackTrace();
					} catch (CoreException e) {
						KernelPlugin.logException(e, "Refresh error", "Could not refresh kernel project");
						e.printStackTrace();
					}
				}
			});

		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

	}
	
	@Override
	public boolean performOk() {
		performApply();
		return true;
	}

	/**
	 * The KernelProject is filled first, then synced and saved in that order. A CoreException from
	 * syncProject skips the save and is only printed.
	 */
	public void performApply() {
		try {
			fkernel.setImageFormat(imageCombo.getText());
			fkernel.setLoadAddr(loadAddrText.getText());
			fkernel.setCrossCompile(ccPrefixText.getText());
			fkernel.setArch(archCombo.getText());
			fkernel.setDefConfig(defconfigCombo.getText());
			KernelManager.syncProject(fkernel, getProject());
			KernelManager.saveKernelProject(fkernel, getProject());
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
