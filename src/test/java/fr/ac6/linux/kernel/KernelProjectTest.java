/*
 * Integration tests that run inside the booted Eclipse runtime against one kernel-shaped tree,
 * built once per class. Each test makes its own project through KernelFixture with a distinct
 * name, because the workspace lives for the whole JVM. The tests check what the plug-in
 * contributes to the extension registry, projects with copied and with linked sources (settings,
 * build variables, files, build folder, make targets), and writing then reading a kernel manifest.
 */
package fr.ac6.linux.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.ac6.linux.kernel.core.KernelManager;
import fr.ac6.linux.kernel.core.KernelNature;
import fr.ac6.linux.kernel.core.KernelProject;
import fr.ac6.linux.kernel.parser.KernelParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.cdt.make.core.IMakeTarget;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KernelProjectTest {
	/**
	 * The folder and the kernel tree in it are removed after all tests of the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Preference qualifier under which make targets are stored.
	 */
	private static final String MAKE = "org.eclipse.cdt.make.core";
	private static Path kernel;

	@BeforeClass
	public static void startEclipse() throws Exception {
		// Starting is idempotent, so this class shares the runtime with the other test classes.
		EclipseRuntime.start();
		kernel = KernelFixture.kernelTree(tmp.newFolder("linux").toPath());
	}

	@Test
	public void pluginXmlContributesNatureWizardAndPropertyPage() throws Exception {
		// The nature extension's first configuration element must name KernelNature in its run
		// child.
		assertEquals("fr.ac6.linux.kernel.core.KernelNature", Platform.getExtensionRegistry()
				.getExtension(KernelNature.NATURE_ID).getConfigurationElements()[0].getChildren("run")[0].getAttribute("class"));
		Set<String> classes = new TreeSet<>();
		for (String point : new String[] { "org.eclipse.ui.newWizards", "org.eclipse.ui.propertyPages" }) {
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(point)) {
				// Only elements from this plug-in that carry a class attribute count, and each
				// class must load.
				if (element.getContributor().getName().equals(KernelPlugin.PLUGIN_ID) && element.getAttribute("class") != null) {
					classes.add(Class.forName(element.getAttribute("class")).getSimpleName());
				}
			}
		}
		// The set must match exactly, so any further class contributed to these points fails the
		// test.
		assertEquals(new TreeSet<>(Arrays.asList("NewKernelWizard", "KernelPropertyPage")), classes);
	}

	@Test
	public void copiedSourcesMakeAKernelProject() throws Exception {
		IProject project = KernelFixture.createProject("copied", "directory", kernel.toString(), true, "arm", "arm-linux-gnueabihf-");
		assertTrue(project.hasNature(KernelNature.NATURE_ID));
		// The project's CDT preferences must record that the indexer is the null one.
		assertEquals("org.eclipse.cdt.core.nullIndexer", KernelFixture.stored(project, "org.eclipse.cdt.core", "", "indexerId"));
		KernelProject saved = KernelManager.getKernelProject(project);
		assertEquals("copied", saved.getName());
		assertEquals("arm", saved.getArch());
		assertEquals("arm-linux-gnueabihf-", saved.getCrossCompile());
		Map<String, String> variables = KernelFixture.buildVariables(project);
		assertEquals("arm", variables.get("ARCH"));
		assertEquals("arm-linux-gnueabihf-", variables.get("CROSS_COMPILE"));
		// The fixture's empty load address must leave no LOADADDR variable at all.
		assertFalse(variables.containsKey("LOADADDR"));

		Path location = project.getLocation().toFile().toPath();
		assertTrue(Files.exists(location.resolve("arch/arm64/configs/defconfig")));
		// Copying keeps the executable bit and the symbolic link from the source tree.
		assertTrue(Files.isExecutable(location.resolve("scripts/setlocalversion")));
		assertTrue(Files.isSymbolicLink(location.resolve("scripts/link")));
		// The settings are also written to a .kernel file in the project folder.
		assertTrue(new String(Files.readAllBytes(location.resolve(".kernel"))).contains("kernel=copied"));
		// make runs in the kernel's root, which is the project's folder
		assertEquals(project.getLocation(), KernelManager.getBuildDir(project));

		Set<String> targets = new TreeSet<>();
		for (IMakeTarget target : MakeCorePlugin.getDefault().getTargetManager().getTargets(project)) {
			targets.add(target.getName());
		}
		// Exactly these seven make targets are created, no more.
		assertEquals(new TreeSet<>(Arrays.asList("menuconfig", "gconfig", "xconfig", "image", "dtbs", "clean", "mrproper")), targets);
		assertEquals("zImage", KernelFixture.stored(project, MAKE, "targets/image", IMakeTarget.BUILD_TARGET));
		assertEquals("make", KernelFixture.stored(project, MAKE, "targets/image", IMakeTarget.BUILD_COMMAND));
		// The image target builds with "make O=_build zImage", so its output goes under _build.
		assertEquals("O=_build", KernelFixture.stored(project, MAKE, "targets/image", IMakeTarget.BUILD_ARGUMENTS));
		assertEquals("xterm", KernelFixture.stored(project, MAKE, "targets/menuconfig", IMakeTarget.BUILD_COMMAND));
	}

	@Test
	public void linkedSourcesAreLinkedAndBuiltWhereTheyAre() throws Exception {
		IProject project = KernelFixture.createProject("linked", "directory", kernel.toString(), false, "arm64", "aarch64-linux-gnu-");
		// With srcCopy false, the top-level entries become linked resources.
		assertTrue(project.getFolder("arch").isLinked());
		assertTrue(project.getFolder("scripts").isLinked());
		assertTrue(project.getFile("Makefile").isLinked());
		// The hidden .git and the "_" prefixed _build of the fixture are not brought in.
		assertFalse(project.getFolder(".git").exists());
		assertFalse(project.getFolder("_build").exists());
		// Links leave nothing on disk in the project folder, yet the tree under a link is still
		// visible.
		assertFalse(Files.exists(project.getLocation().toFile().toPath().resolve("arch")));
		assertTrue(project.getFile("arch/arm64/configs/defconfig").exists());
		// With linked sources, make runs in the source tree itself.
		assertEquals(kernel.toString(), KernelManager.getBuildDir(project).toOSString());
	}

	@Test
	public void manifestRoundTripKeepsAnEmptyValue() throws Exception {
		IProject project = KernelFixture.createProject("manifest", "directory", kernel.toString(), false, "arm", "");
		IFile manifest = project.getFile("copy.kernel");
		KernelProject kernel = KernelManager.getKernelProject(project);
		// An empty load address must come back as "", not null, after the write and the read.
		kernel.setLoadAddr("");
		kernel.setImageFormat("uImage");
		KernelParser.write(kernel, manifest);
		KernelProject read = KernelParser.read(manifest);
		assertEquals("", read.getLoadAddr());
		assertEquals("", read.getCrossCompile());
		// A value never set also reads back as "".
		assertEquals("", read.getDefConfig()); // never set
		assertEquals("uImage", read.getImageFormat());
		assertEquals("manifest", read.getName());
		// A project that does not exist has no kernel settings, so null is returned.
		assertNull(KernelManager.getKernelProject(project.getWorkspace().getRoot().getProject("none")));
	}
}
