/*
 * Checks how KernelUtils recognizes a kernel source tree and lists its architectures and
 * defconfigs, on folders built in a JUnit temporary folder. KernelFixture supplies a tree whose
 * architectures are arm and arm64. The second test adds a bare um architecture and a plain file
 * under arch.
 */
package fr.ac6.linux.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.ac6.linux.kernel.utils.KernelUtils;

import java.io.File;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KernelUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aFolderWithoutArchIsNoKernel() throws Exception {
		File empty = tmp.newFolder("empty");
		assertFalse(KernelUtils.isKernelDirectory(empty));
		assertTrue(KernelUtils.getListArchs(empty, new NullProgressMonitor()).isEmpty());
		assertFalse(KernelUtils.isKernelDirectory(new File(tmp.getRoot(), "missing")));
		assertFalse(KernelUtils.isKernelDirectory(null));
		// A missing folder gives null from getListArchs, while an existing folder without arch
		// gives an empty set. A null folder is refused by isKernelDirectory without an exception.
		assertNull(KernelUtils.getListArchs(new File(tmp.getRoot(), "missing"), new NullProgressMonitor()));
	}

	@Test
	public void archsAreFoldersAndAnArchWithoutConfigsHasNoDefconfigs() throws Exception {
		File kernel = KernelFixture.kernelTree(tmp.newFolder("linux").toPath()).toFile();
		assertTrue(new File(kernel, "arch/um").mkdir());
		// A plain file directly under arch must not be listed as an architecture.
		assertTrue(new File(kernel, "arch/Kconfig").createNewFile());
		assertTrue(KernelUtils.isKernelDirectory(kernel));
		Set<File> archs = KernelUtils.getListArchs(kernel, new NullProgressMonitor());
		// The set is compared through its string form, so its iteration order must be arm, arm64,
		// um.
		assertEquals("[arm, arm64, um]", archs.stream().map(File::getName).toList().toString());
		// An architecture folder with nothing in it gives null rather than an empty set, while arm
		// from the fixture gives two defconfigs.
		assertNull(KernelUtils.getListDefConfigs(new File(kernel, "arch/um"), new NullProgressMonitor()));
		assertEquals(2, KernelUtils.getListDefConfigs(new File(kernel, "arch/arm"), new NullProgressMonitor()).size());
	}
}
