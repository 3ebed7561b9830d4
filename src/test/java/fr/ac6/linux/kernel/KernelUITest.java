/*
 * Drives the new-kernel wizard page and the kernel property page on the default display, and
 * checks the dialogs that the plug-in opens. The wizard page sits in a non-blocking WizardDialog,
 * while the property page is built in a bare shell. Widgets are found by type through a
 * depth-first search and picked by position or by button text, so the tests depend on layout
 * order. whenShown runs an action and uses a display timer to capture and close the dialog that
 * the action opens.
 */
package fr.ac6.linux.kernel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.ac6.linux.kernel.core.KernelFactory;
import fr.ac6.linux.kernel.core.KernelManager;
import fr.ac6.linux.kernel.core.KernelProject;
import fr.ac6.linux.kernel.ui.properties.KernelPropertyPage;
import fr.ac6.linux.kernel.ui.wizards.pages.NewKernelWizardPage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.make.core.IMakeTarget;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The wizard page, the property page and the errors that reach the user, under a display */
public class KernelUITest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Path kernel;
	private static Display display;

	@BeforeClass
	public static void startEclipse() throws Exception {
		EclipseRuntime.start();
		kernel = KernelFixture.kernelTree(tmp.newFolder("linux").toPath());
		// The default display is created on the test thread, which then acts as the UI thread;
		// readAndDispatch and sleep are called only from it.
		display = Display.getDefault();
	}

	@Test
	public void wizardPageFillsTheArchitecturesOfATypedKernelDirectory() {
		WizardDialog dialog = openWizardPage();
		// The first Text is the kernel location and the second is the cross-compile prefix.
		Text location = find(dialog.getShell(), Text.class).get(0);
		Text prefix = find(dialog.getShell(), Text.class).get(1);
		Combo arch = find(dialog.getShell(), Combo.class).get(0);
		// Setting the text alone, with no event dispatch, is expected to refill the architecture
		// combo right away.
		location.setText(kernel.toString());
		// The architectures are the fixture's folders under arch that have configs.
		assertArrayEquals(new String[] { "arm", "arm64" }, arch.getItems());
		assertEquals("arm", arch.getText());
		assertEquals("arm-linux-gnueabihf-", prefix.getText());
		assertTrue(button(dialog.getShell(), "&Finish").isEnabled());
		arch.select(1);
		// Choosing arm64 must switch the prefix to the one that goes with arm64.
		assertEquals("aarch64-linux-gnu-", prefix.getText());

		// Neither a folder that is no kernel nor a kernel folder as an archive keeps the architectures
		location.setText(kernel.resolve("arch").toString());
		// The arch folder is not a kernel root, so no architecture is offered and Finish stays
		// disabled.
		assertEquals(0, arch.getItemCount());
		assertFalse(button(dialog.getShell(), "&Finish").isEnabled());
		location.setText(kernel.toString());
		button(dialog.getShell(), "Directory").setSelection(false);
		button(dialog.getShell(), "Archive").setSelection(true);
		// Setting radio buttons from code sends no event, so a Selection event is sent by hand for
		// the page to notice the switch.
		button(dialog.getShell(), "Directory").notifyListeners(SWT.Selection, new Event());
		assertEquals(0, arch.getItemCount());
		assertFalse(button(dialog.getShell(), "&Finish").isEnabled());

		location.setText("");
		// An empty location gives this exact message and disables Finish.
		assertEquals("Please enter the kernel location", dialog.getCurrentPage().getErrorMessage());
		assertFalse(button(dialog.getShell(), "&Finish").isEnabled());
		dialog.close();
	}

	@Test
	public void anArchiveCompletesTheWizardPageAndIsExtractedWithoutItsTopFolder() throws Exception {
		File archive = new File(tmp.getRoot(), "linux.tar.gz");
		// With -C, the archive holds the tree under a top folder named linux; tar must exit with
		// 0.
		assertEquals(0, new ProcessBuilder("tar", "czf", archive.getPath(), "-C", tmp.getRoot().getPath(), "linux").start().waitFor());
		WizardDialog dialog = openWizardPage();
		button(dialog.getShell(), "Directory").setSelection(false);
		button(dialog.getShell(), "Archive").setSelection(true);
		find(dialog.getShell(), Text.class).get(0).setText(archive.getPath());
		// Finish is enabled from the archive path alone, with no architecture chosen.
		assertTrue(button(dialog.getShell(), "&Finish").isEnabled());
		Map<String, Object> data = ((NewKernelWizardPage) dialog.getCurrentPage()).getData();
		dialog.close();

		// The source type and location come from the page's data, as the wizard would pass them;
		// architecture and prefix are left empty.
		IProject project = KernelFixture.createProject("extracted", (String) data.get(NewKernelWizardPage.SOURCE_TYPE),
				(String) data.get(NewKernelWizardPage.SOURCE_LOC), true, "", "");
		assertTrue(project.getFile("arch/arm/configs/multi_v7_defconfig").exists());
		// No linux folder appears, so the top folder was stripped during extraction.
		assertFalse(project.getFolder("linux").exists());
		Path location = project.getLocation().toFile().toPath();
		assertTrue(Files.isExecutable(location.resolve("scripts/setlocalversion")));
		assertTrue(Files.isSymbolicLink(location.resolve("scripts/link")));
		// The same seven make targets as for a directory source.
		assertEquals(7, MakeCorePlugin.getDefault().getTargetManager().getTargets(project).length);
		// The architectures are then chosen on the property page, from the extracted sources
		assertArrayEquals(new String[] { "arm", "arm64" }, sorted(find(openPropertyPage(project), Combo.class).get(1).getItems()));
	}

	@Test
	public void propertyPageOnLinkedSourcesSavesAndShowsTheSettings() throws Exception {
		IProject project = KernelFixture.createProject("properties", "directory", kernel.toString(), false, "arm", "arm-linux-gnueabihf-");
		// The page is kept so that performOk can be called on it.
		KernelPropertyPage page = new KernelPropertyPage();
		Composite control = openPropertyPage(project, page);
		// Property page combos: 0 is the image format, 1 the architecture and 2 the defconfig;
		// Text 0 is the cross-compile prefix and Text 1 the load address.
		List<Combo> combos = find(control, Combo.class);
		assertArrayEquals(new String[] { "arm", "arm64" }, sorted(combos.get(1).getItems()));
		// Only the arm defconfigs are listed, because the project's architecture is arm.
		assertArrayEquals(new String[] { "multi_v7_defconfig", "vexpress_defconfig" }, sorted(combos.get(2).getItems()));
		combos.get(0).setText("uImage");
		combos.get(2).setText("vexpress_defconfig");
		find(control, Text.class).get(0).setText("arm-none-eabi-");
		find(control, Text.class).get(1).setText("0x80008000");
		page.performOk(); // "Apply and Close"

		KernelProject saved = KernelManager.getKernelProject(project);
		assertEquals("uImage", saved.getImageFormat());
		assertEquals("vexpress_defconfig", saved.getDefConfig());
		assertEquals("0x80008000", saved.getLoadAddr());
		// Saving must reach the build variables and the image target's stored build target as
		// well.
		assertEquals("arm-none-eabi-", KernelFixture.buildVariables(project).get("CROSS_COMPILE"));
		assertEquals("0x80008000", KernelFixture.buildVariables(project).get("LOADADDR"));
		assertEquals("uImage", KernelFixture.stored(project, "org.eclipse.cdt.make.core", "targets/image", IMakeTarget.BUILD_TARGET));

		// A fresh page must show the load address that was saved before.
		page = new KernelPropertyPage();
		Text loadAddr = find(openPropertyPage(project, page), Text.class).get(1);
		assertEquals("0x80008000", loadAddr.getText());
		loadAddr.setText("");
		page.performApply();
		// Applying an empty load address removes LOADADDR instead of keeping an empty value.
		assertNull(KernelFixture.buildVariables(project).get("LOADADDR"));
	}

	@Test
	public void applyConfigRunsTheDefconfigInTheKernelRoot() throws Exception {
		IProject project = KernelFixture.createProject("config", "directory", kernel.toString(), true, "arm", "arm-linux-gnueabihf-");
		Composite control = openPropertyPage(project);
		find(control, Combo.class).get(2).setText("multi_v7_defconfig");
		// Pressing the button must open a dialog titled "Kernel configuration"; its label text is
		// returned once it is closed.
		String message = whenShown("Kernel configuration", () -> button(control, "Apply config").notifyListeners(SWT.Selection, new Event()));
		assertEquals("Set multi_v7_defconfig as default configuration", message.trim());
		// The fixture's %defconfig rule writes "$@ $(ARCH) $(CROSS_COMPILE)" to $(O)/.config, so
		// this text shows that make ran with these variables and wrote into _build in the project.
		assertEquals("multi_v7_defconfig arm arm-linux-gnueabihf-",
				new String(Files.readAllBytes(project.getLocation().toFile().toPath().resolve("_build/.config"))).trim());
	}

	@Test
	public void configureRunsMenuconfigInXtermInTheLinkedKernelRoot() throws Exception {
		IProject project = KernelFixture.createProject("menuconfig", "directory", kernel.toString(), false, "arm64", "aarch64-linux-gnu-");
		button(openPropertyPage(project), "Configure...").notifyListeners(SWT.Selection, new Event());
		// Sources are linked, so make runs in the kernel tree, and the rule's $$PWD makes the
		// first word that folder.
		Path done = kernel.resolve("_build/menuconfig");
		long end = System.currentTimeMillis() + 30000;
		// Waits up to 30 s for the file, handling UI events meanwhile and resting 100 ms when
		// there are none.
		while (!Files.exists(done) && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch())
				Thread.sleep(100);
		}
		// The shell redirect creates the file before the echo writes into it, so a short wait lets
		// the text arrive.
		Thread.sleep(200);
		assertEquals(kernel + " arm64 aarch64-linux-gnu-", new String(Files.readAllBytes(done)).trim());
	}

	@Test
	public void aFailedExtractionInAWorkerThreadIsLoggedAndShown() throws Exception {
		// The project is made without the fixture, so it has no kernel settings and no sources.
		IProject project = KernelFactory.createProject("broken", null, new NullProgressMonitor());
		// An empty .txt file is not a supported archive, so extraction fails.
		String notArchive = tmp.newFile("notes.txt").getPath();
		List<IStatus> logged = new ArrayList<>();
		// Records every status logged while the listener is registered.
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		String message = whenShown("Create Kernel project", () -> {
			// The extraction runs off the UI thread, so the error dialog can only appear by way of
			// the display's event queue.
			Thread worker = new Thread(() -> KernelFactory.populateProjectFromArchive(project, notArchive, new NullProgressMonitor()));
			worker.start();
		});
		Platform.removeLogListener(listener);
		assertTrue(message, message.contains("Cannot extract kernel sources"));
		// The log entry has the form "title: message", and the first status logged must be this
		// one.
		assertEquals("Create Kernel project: Cannot extract kernel sources", logged.get(0).getMessage());
	}

	private static WizardDialog openWizardPage() {
		Wizard wizard = new Wizard() {
			@Override
			public boolean performFinish() {
				// Finishing does nothing, because only the page is under test.
				return true;
			}
		};
		wizard.setNeedsProgressMonitor(true);
		wizard.addPage(new NewKernelWizardPage("kernel"));
		WizardDialog dialog = new WizardDialog(null, wizard);
		// Not blocking lets open return, so the test can drive the page while the dialog is up.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static Composite openPropertyPage(IProject project) {
		return openPropertyPage(project, new KernelPropertyPage());
	}

	private static Composite openPropertyPage(IProject project, KernelPropertyPage page) {
		// The page is built in a new shell that is never opened; returning the shell lets find
		// search all of its controls.
		Shell shell = new Shell(display);
		page.setElement(project);
		page.createControl(shell);
		return shell;
	}

	/** Runs the action, then closes the dialog titled title once shown; returns its labels' text */
	private static String whenShown(String title, Runnable action) {
		// A one-element array lets the anonymous Runnable store the text it finds.
		String[] text = new String[1];
		Runnable close = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					// Only a visible shell with the exact title counts, so a shell still being
					// built is skipped until a later tick.
					if (title.equals(shell.getText()) && shell.isVisible()) {
						text[0] = String.join("\n", find(shell, Label.class).stream().map(Label::getText).toArray(String[]::new));
						shell.close();
						return;
					}
				}
				// The timer is re-armed every 100 ms until the dialog shows.
				display.timerExec(100, this);
			}
		};
		// The timer is armed before the action runs, because a modal dialog runs its own event
		// loop inside the action; the timer fires there and closes the dialog.
		display.timerExec(100, close);
		action.run();
		long end = System.currentTimeMillis() + 30000;
		// Returns null if no matching dialog appears within 30 s.
		while (text[0] == null && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return text[0];
	}

	private static Button button(Control root, String text) {
		// Takes the first button whose text matches exactly, mnemonic '&' included; it throws
		// NoSuchElementException if none does.
		return find(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/**
	 * Depth-first preorder: the root comes first, then each child's subtree in getChildren order,
	 * which is what the index positions used by the tests count on.
	 */
	private static <T extends Control> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	private static String[] sorted(String[] items) {
		// Sorts the given array in place and returns the same array.
		Arrays.sort(items);
		return items;
	}
}
