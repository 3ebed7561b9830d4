/*
 * Builds the kernel configuration page and hands its values to the wizard as a map. A source part
 * offers a directory or archive radio, a location field with a Browse button and a copy checkbox;
 * a form part offers an architecture combo and a cross-compiler prefix. Editing the location
 * clears the architecture list and, for a kernel directory, refills it through updateArch, and
 * choosing an architecture fills in the default prefix when one is known. validatePage recomputes
 * completion after those changes, and getData reads every control into a map under the public
 * keys.
 */
package fr.ac6.linux.kernel.ui.wizards.pages;

import fr.ac6.linux.kernel.IKernelConstants;
import fr.ac6.linux.kernel.ui.wizards.WizardMessages;
import fr.ac6.linux.kernel.utils.KernelUtils;
import fr.ac6.utils.ArchiveUtils;
import fr.ac6.utils.TarUtils;
import fr.ac6.utils.ZipUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewKernelWizardPage extends WizardPage {
	
	/**
	 * Keys of the map built by getData. SOURCE_TYPE maps to "directory" or "archive", SOURCE_COPY
	 * maps to a Boolean, and the other keys map to the raw widget text.
	 */
	public static final String SOURCE_TYPE = "src_type";
	public static final String SOURCE_LOC = "src_loc";
	public static final String SOURCE_COPY = "src_copy";
	public static final String PREFIX_VALUE = "prefix";
	public static final String ARCH_VALUE = "arch";
	
	/** Wizard page container */
	private Composite container;
	
	/** Source kernel controls */
	private Button srcDirRadio;
	private Button srcArchiveRadio;
	private Text srcLocText;
	private Button srcCopyCheckbox;
	
	/** Build controls */
	private Text ccPrefixText;
	
	/** Kernel configuration form controls */
	private Combo archCombo;
	
	/** List of available architectures in the kernel */
	private Set <File> listArchs;
	
	/**
	 * Kernel creation configuration wizard page
	 * @param pageName
	 */
	public NewKernelWizardPage(String pageName) {
		super(pageName);
		setTitle(WizardMessages.getString("wizard.page.WizardNewProjectConfigPage.title"));
		setDescription(WizardMessages.getString("wizard.page.WizardNewProjectConfigPage.desc"));
	}

	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		container.setBounds(parent.getBounds());
	    GridLayout layout = new GridLayout();
	    layout.verticalSpacing = 1;
	    container.setLayout(layout);
	    container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    
		createSourceSection(container);
		createHorizontalSeparator(container);
		createFormSection(container);

		setControl(container);
		// The page starts incomplete; only validatePage, run after location or architecture
		// changes, can enable the wizard buttons.
		setPageComplete(false);
	}

	/**
	 * Create the controls selecting the kernel source type and location
	 * @param parent
	 */
	public void createSourceSection (Composite parent) {
		// Group: select kernel source, type and location
	    Composite composite = new Composite(parent, SWT.NONE);
	    // Three columns, so the label and both radio buttons sit on one row.
	    GridLayout layout = new GridLayout(3, false);
	    layout.verticalSpacing = 1;
	    composite.setLayout(layout);
	    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    
	    Label label = new Label (composite, SWT.NONE);
	    label.setText("Select the kernel source:");
	    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
	    
	    // Radio button for directory source
	    srcDirRadio = new Button(composite, SWT.RADIO);
	    srcDirRadio.setText("Directory");
	    srcDirRadio.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
	    srcDirRadio.addSelectionListener(new SrcTypeSelectionListener());
	    // Only this radio has the type listener. SWT sends a selection event to the radio being
	    // cleared as well as to the one being chosen, so a switch in either direction reaches
	    // SrcTypeSelectionListener.
	    srcDirRadio.setSelection(true);
	    
	    // Radio button for archive source
	    srcArchiveRadio = new Button(composite, SWT.RADIO);
	    srcArchiveRadio.setText("Archive");
	    srcArchiveRadio.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));

	    // Group: the kernel location
	    Composite locComposite = new Composite(parent, SWT.NONE);
	    layout = new GridLayout(3, false);
	    layout.verticalSpacing = 1;
	    locComposite.setLayout(layout);
	    locComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    
	    label = new Label (locComposite, SWT.NONE);
	    label.setText("Location:");
	    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
	    
	    srcLocText = new Text(locComposite, SWT.BORDER);
	    srcLocText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	    // The listener runs on every keystroke and rescans for architectures each time the text
	    // names a kernel directory.
	    srcLocText.addModifyListener(new SrcLocModifyListener());
	    
	    Button browseBtn = new Button(locComposite, SWT.PUSH);
	    browseBtn.setText("Browse");
	    browseBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
	    browseBtn.addSelectionListener(new BrowseBtnSelectionListener());
	    
	    // Checkbox to copy the kernel into the project
	    Composite copyComposite = new Composite(parent, SWT.NONE);
	    layout = new GridLayout(1, false);
	    layout.verticalSpacing = 1;
	    copyComposite.setLayout(layout);
	    copyComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    
	    srcCopyCheckbox = new Button(copyComposite, SWT.CHECK);
	    // Copying is on by default. While Archive is selected the box is disabled but keeps its
	    // checked state, and getData still reports it.
	    srcCopyCheckbox.setSelection(true);
	    srcCopyCheckbox.setText("Copy sources into project");
	    srcCopyCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
	}

	/**
	 * Create the architecture and cross-compiler controls
	 * @param parent
	 */
	public void createFormSection (Composite parent) {
	    Composite composite = new Composite(parent, SWT.NONE);
	    composite.setLayout(new GridLayout(2, false));
	    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    
	    Label label = new Label (composite, SWT.NONE);
	    label.setText("Architecture:");
	    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
	    
	    // Being read-only, the combo's text is either empty or one of the names added by
	    // updateArch.
	    archCombo = new Combo(composite, SWT.READ_ONLY);
	    archCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	    archCombo.addModifyListener(new ModifyListener() { 
            @Override
            public void modifyText(ModifyEvent e) { 
            	// Example: an architecture found in DEFAULT_CROSS_COMPILER overwrites the prefix
            	// field with its mapped value. An unmapped or empty architecture leaves whatever
            	// prefix the user typed.
            	String defaultCrossCompiler = getDefaultCompiler(archCombo.getText());
            	
            	if((defaultCrossCompiler != null) && (!defaultCrossCompiler.isEmpty())) {
            		ccPrefixText.setText(defaultCrossCompiler);
            	}
            	
        		// Validation runs after the prefix update, so completion reflects the newly
        		// selected architecture.
        		validatePage();
            }
            
            private String getDefaultCompiler(String arch) {
            	String prefix = null;
            	
            	if ((arch != null) && (!arch.isEmpty())) {
            		prefix = IKernelConstants.DEFAULT_CROSS_COMPILER.get(arch);
            	}
            	
            	return prefix;
            }
        });
	    
	    // Section separator
	    createHorizontalSeparator(composite, 2);
	    
	    label = new Label (composite, SWT.NONE);
	    label.setText("GCC Cross-compiler prefix:");
	    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
	    
	    ccPrefixText = new Text(composite, SWT.BORDER);
	    ccPrefixText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	}
	
	private boolean validatePage() {
		// The page is complete when an architecture is chosen, or when Archive is selected and the
		// location is an archive file. Example: a kernel directory where no architectures are
		// found leaves the combo empty and the page incomplete.
		if(!archCombo.getText().isEmpty() || (srcArchiveRadio.getSelection() && ArchiveUtils.isArchive(new File(srcLocText.getText())))){
			setPageComplete(true);
		} else {
			setPageComplete(false);
		}
		// Without this call, the wizard's Next and Finish buttons keep their old enabled state.
		getWizard().getContainer().updateButtons();
		
		return isPageComplete();
	}
	
	public void createHorizontalSeparator(Composite parent, int horizontalSpan) {
		// Add a separator
	    Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
	    // Spans horizontalSpan columns so the line crosses the whole grid row, for example both
	    // columns of the form section.
	    separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, horizontalSpan, 1));
	}
	
	public void createHorizontalSeparator(Composite parent) {
		// Create an horizontal separator to separate the composite
		createHorizontalSeparator(parent, 1);
	}
	
	/**
	 * These overrides route visibility, the page control and disposal through the container built
	 * in createControl, so createControl must run before any of them.
	 */
	@Override
	public void setVisible(boolean visible) {
		// Set the page visible
		container.setVisible(visible);
	}

	@Override
	public Control getControl() {
		// Get the page control
		return container;
	}

	@Override
	public void dispose() {
		// Destroy the page
		container.dispose();
	}
	
	/**
	 * Builds a new map on each call from the widgets' current state; the wizard reads it once, in
	 * performFinish.
	 */
	public Map<String, Object> getData() {
		Map<String, Object> mapData = new HashMap<String, Object>(); 
		
		mapData.put(SOURCE_TYPE, getSrcType());
		mapData.put(SOURCE_LOC, getSrcLoc());
		mapData.put(SOURCE_COPY, getSrcCopy());
		mapData.put(PREFIX_VALUE, getPrefix());
		mapData.put(ARCH_VALUE, getArch());
		
		return mapData;
	}
	
	private String getSrcType() {
		String srcType = "directory";
		
		// Reports archive only when its radio is on and Directory's is off; any other combination
		// reports directory.
		if((srcArchiveRadio.getSelection()) && (!srcDirRadio.getSelection())) {
			srcType = "archive";
		}
		
		return srcType;
	}
	
	private String getSrcLoc() {
		return srcLocText.getText();
	}
	
	private boolean getSrcCopy() {
		return srcCopyCheckbox.getSelection();
	}
	
	private String getPrefix() {
		return ccPrefixText.getText();
	}
	
	private String getArch() {
		return archCombo.getText();
	}
	
	private void updateArch(final File kernelRootDir) throws InvocationTargetException, InterruptedException {
		// fork=false keeps the scan on the UI thread, which the runnable needs because it fills
		// the combo directly; cancelable=false hides the cancel button.
		getContainer().run(false, false,  new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) {
				listArchs = KernelUtils.getListArchs(kernelRootDir, monitor);
				
				archCombo.removeAll();
				
				for(File archFolder : listArchs) {
					archCombo.add(archFolder.getName());
					archCombo.setData(archFolder.getName(), archFolder);
				}
				
				// Selects the first name. When the set is empty, SWT ignores the out-of-range
				// index and the combo text stays empty.
				archCombo.select(0);
			}
		});
	}
	
	public class SrcTypeSelectionListener implements SelectionListener {
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			// Don't care, default handler implemented in widgetSelected.
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// The copy checkbox is enabled only for directory sources, and its checked state is
			// left unchanged.
			if(srcArchiveRadio.getSelection()) {
				// Disable field to copy the kernel
				srcCopyCheckbox.setEnabled(false);
			} else {
				// Enable field to copy the kernel
				srcCopyCheckbox.setEnabled(true);
			}
			// Check a location already entered again for the other source type
			if (!srcLocText.getText().isEmpty())
				srcLocText.notifyListeners(SWT.Modify, new Event());
		}
	}
	
	public class SrcLocModifyListener implements ModifyListener {
		@Override
		public void modifyText(ModifyEvent e) {
			// Architectures are refilled only when Directory is selected and the text names a
			// kernel directory.
			String srcPath = srcLocText.getText();
			// The architectures of an earlier location don't hold for this one
			archCombo.removeAll();
			
			if (!srcPath.isEmpty()) {
				// An archive location is neither scanned nor given an error message here;
				// validatePage alone decides whether it completes the page.
				if (srcDirRadio.getSelection()) {
					if(KernelUtils.isKernelDirectory(new File(srcPath))) {
						// Clears any earlier message, for example one set by Browse for a
						// directory that was not a kernel directory.
						setErrorMessage(null);
						try {
							updateArch(new File(srcPath));
						} catch (InvocationTargetException e1) {
							e1.printStackTrace();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				// After updateArch's run, which restores the buttons; an archive's architecture is chosen on the Kernel property page
				validatePage();
			} else {
				setErrorMessage("Please enter the kernel location");
			}
		}
	}
	
	public class BrowseBtnSelectionListener implements SelectionListener {
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			// Don't care, default handler implemented in widgetSelected.
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// The dialog follows the current source type: a file dialog for Archive, a directory
			// dialog for Directory.
			if(srcArchiveRadio.getSelection()) {
				FileDialog fileDialog = new FileDialog(getShell());
				
				// Set the dialog title
				fileDialog.setText("Select kernel archive:");
				
				// Set filters for the supported archive extensions
				fileDialog.setFilterExtensions(new String [] {"*.*", "*" + ZipUtils.ARCHIVE_ZIP_EXTENSION, 
						"*" + TarUtils.ARCHIVE_TAR_EXTENSION, "*" + TarUtils.ARCHIVE_TAR_BZ2_EXTENSION, 
						"*" + TarUtils.ARCHIVE_TAR_GZ_EXTENSION, "*" + TarUtils.ARCHIVE_TAR_XZ_EXTENSION,
						"*" + TarUtils.ARCHIVE_TAR_LZ_EXTENSION});
				
				// Open the file selection dialog
				String filePath = fileDialog.open();
				
				// open returns null when the user cancels, which leaves the location and the
				// message untouched.
				if (filePath != null) {
					// setText fires SrcLocModifyListener at once, so validation and the
					// architecture refresh run there. The message set below comes later and
					// replaces any message that listener set.
					srcLocText.setText(filePath);
					if(ArchiveUtils.isArchive(new File(filePath))) {
						setErrorMessage(null);
					} else {
						setErrorMessage("Please select an archive");
					}
				}
			} else if (srcDirRadio.getSelection()) {
				DirectoryDialog dirDialog = new DirectoryDialog(getShell());
				
				// Set the dialog title
				dirDialog.setText("Select kernel directory:");
				
				// Open the directory Selection dialog
				String dirPath = dirDialog.open();
				
				if (dirPath != null) {
					// As in the archive branch, setText triggers the scan and validation first,
					// then the message below overrides the listener's.
					srcLocText.setText(dirPath);
					
					if(KernelUtils.isKernelDirectory(new File(dirPath))) {
						setErrorMessage(null);
					} else {
						setErrorMessage("Please select a valid kernel directory");
					}
				}
			}
		}
	}
}
