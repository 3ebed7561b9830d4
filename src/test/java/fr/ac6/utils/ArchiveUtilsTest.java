/*
 * Writes small zip and tar archives with Commons Compress into a JUnit temporary folder, then
 * extracts them with ArchiveUtils and KernelUtils.extractKernelArchive. The first test checks each
 * offered extension with one leading folder stripped, covering contents, executable bits, symbolic
 * links and, for tar, hard links. The second checks that non-archives and missing files are
 * refused. The third checks that paths escaping the destination are refused. The helper archive
 * builds the fixture, tarEntry and zipEntry set modes and sizes, and put writes one entry.
 */
package fr.ac6.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import fr.ac6.linux.kernel.utils.KernelUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void everyOfferedExtensionExtractsWithoutItsTopFolder() throws Exception {
		// Each row pairs an extension with the CompressorStreamFactory name that wraps the tar
		// stream. The name is null for zip and plain tar.
		String[][] kinds = { { ZipUtils.ARCHIVE_ZIP_EXTENSION, null }, { TarUtils.ARCHIVE_TAR_EXTENSION, null },
				{ TarUtils.ARCHIVE_TAR_BZ2_EXTENSION, "bzip2" }, { TarUtils.ARCHIVE_TAR_GZ_EXTENSION, "gz" },
				{ TarUtils.ARCHIVE_TAR_XZ_EXTENSION, "xz" }, { TarUtils.ARCHIVE_TAR_LZ_EXTENSION, "lzma" } };
		for (String[] kind : kinds) {
			File archive = archive("linux" + kind[0], kind[1]);
			assertTrue(kind[0], ArchiveUtils.isArchive(archive));
			// A fresh folder for each kind keeps one format's output from satisfying another
			// format's checks.
			Path project = tmp.newFolder().toPath();
			// Stripping one element drops the top linux folder, so linux/scripts/run lands at
			// scripts/run.
			ArchiveUtils.extract(archive, project.toFile(), 1, new NullProgressMonitor());
			assertEquals(kind[0], "#!/bin/sh\n", new String(Files.readAllBytes(project.resolve("scripts/run"))));
			// Modes 0755 and 0644 set in the archive must come out as executable and not
			// executable.
			assertTrue(kind[0], Files.isExecutable(project.resolve("scripts/run")));
			assertFalse(kind[0], Files.isExecutable(project.resolve("Makefile")));
			// The symbolic link keeps its relative target run instead of being resolved to a copy.
			assertEquals(kind[0], Paths.get("run"), Files.readSymbolicLink(project.resolve("scripts/link")));
			// The zip fixture has no hard link entry, so only tar formats are checked for
			// scripts/hard.
			if (!kind[0].equals(ZipUtils.ARCHIVE_ZIP_EXTENSION))
				assertEquals(kind[0], "#!/bin/sh\n", new String(Files.readAllBytes(project.resolve("scripts/hard"))));
		}
		// Without stripping, the top folder stays
		Path whole = tmp.newFolder().toPath();
		// extractKernelArchive reports success as a boolean, and a non-archive makes it return
		// false instead of throwing.
		assertTrue(KernelUtils.extractKernelArchive(archive("whole.tar", null), whole.toFile(), new NullProgressMonitor()));
		assertTrue(Files.exists(whole.resolve("linux/scripts/run")));
	}

	@Test
	public void aFileThatIsNoArchiveIsRefused() throws Exception {
		File notes = tmp.newFile("notes.txt");
		assertFalse(ArchiveUtils.isArchive(notes));
		// A folder named like a tar archive is still refused, so the name alone does not decide.
		assertFalse(ArchiveUtils.isArchive(tmp.newFolder("folder.tar")));
		assertFalse(KernelUtils.extractKernelArchive(notes, tmp.getRoot(), new NullProgressMonitor()));
		// ArchiveUtils.extract throws for the same file, with the path in the message.
		IOException refused = assertThrows(IOException.class, () -> ArchiveUtils.extract(notes, tmp.getRoot(), 1, new NullProgressMonitor()));
		assertEquals("Not a supported archive: " + notes.getPath(), refused.getMessage());
		// A missing file with an archive extension gives FileNotFoundException, not the
		// unsupported-archive error.
		assertThrows(FileNotFoundException.class,
				() -> ArchiveUtils.extract(new File(tmp.getRoot(), "missing.tar.gz"), tmp.getRoot(), 1, new NullProgressMonitor()));
	}

	@Test
	public void anEntryIsNeverWrittenOutsideTheDestination() throws Exception {
		Path outside = tmp.newFolder("outside").toPath();
		// The destination sits inside outside, so a path one level up or through a link to outside
		// lands next to it.
		Path project = Files.createDirectory(outside.resolve("project"));
		// After stripping linux, the first name becomes ../slipped. The second reaches
		// outside/slipped through the symbolic link linux/out, which points at the absolute path
		// of outside.
		for (String name : new String[] { "linux/../slipped", "linux/out/slipped" }) {
			// The same archive file is rewritten on each round.
			File archive = new File(tmp.getRoot(), "slip.tar");
			try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(archive))) {
				TarArchiveEntry link = new TarArchiveEntry("linux/out", TarConstants.LF_SYMLINK);
				link.setLinkName(outside.toString());
				put(tar, link, "");
				// Size 2 matches the two bytes of "x\n".
				put(tar, tarEntry(name, 0100644, 2), "x\n");
			}
			IOException refused = assertThrows(IOException.class, () -> ArchiveUtils.extract(archive, project.toFile(), 1, new NullProgressMonitor()));
			// The message names the entry as stored in the archive, before the top folder is
			// stripped.
			assertEquals("Entry outside the destination: " + name, refused.getMessage());
		}
		// Neither attempt may leave outside/slipped behind.
		assertFalse(Files.exists(outside.resolve("slipped")));
	}

	/** linux/Makefile, the executable linux/scripts/run, the link linux/scripts/link to it and (tar) its hard link linux/scripts/hard */
	private File archive(String name, String compressor) throws Exception {
		File file = new File(tmp.getRoot(), name);
		try (OutputStream out = new FileOutputStream(file)) {
			// Zip is chosen by the name's ending, and any other name becomes a tar, compressed
			// when a compressor name is given.
			if (name.endsWith(ZipUtils.ARCHIVE_ZIP_EXTENSION)) {
				try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(out)) {
					put(zip, zipEntry("linux/Makefile", 0100644), "all:\n");
					put(zip, zipEntry("linux/scripts/run", 0100755), "#!/bin/sh\n");
					// The zip fixture has no link entry type, so mode 0120777 marks a symbolic
					// link whose content, run, is its target.
					put(zip, zipEntry("linux/scripts/link", 0120777), "run");
				}
			} else {
				try (TarArchiveOutputStream tar = new TarArchiveOutputStream(compressor == null ? out
						: new CompressorStreamFactory().createCompressorOutputStream(compressor, out))) {
					// Tar sizes must equal the bytes written: 5 for "all:\n" and 10 for
					// "#!/bin/sh\n". TarArchiveOutputStream fails when an entry is closed short of
					// its header size.
					put(tar, tarEntry("linux/Makefile", 0100644, 5), "all:\n");
					put(tar, tarEntry("linux/scripts/run", 0100755, 10), "#!/bin/sh\n");
					TarArchiveEntry link = new TarArchiveEntry("linux/scripts/link", TarConstants.LF_SYMLINK);
					link.setLinkName("run");
					put(tar, link, "");
					TarArchiveEntry hard = new TarArchiveEntry("linux/scripts/hard", TarConstants.LF_LINK);
					// The hard link names the full archive path, including the top folder that
					// extraction strips.
					hard.setLinkName("linux/scripts/run");
					put(tar, hard, "");
				}
			}
		}
		return file;
	}

	private static ZipArchiveEntry zipEntry(String name, int mode) {
		ZipArchiveEntry entry = new ZipArchiveEntry(name);
		entry.setUnixMode(mode);
		return entry;
	}

	private static TarArchiveEntry tarEntry(String name, int mode, int size) {
		TarArchiveEntry entry = new TarArchiveEntry(name);
		entry.setMode(mode);
		// The size goes into the tar header, which putArchiveEntry writes before any content.
		entry.setSize(size);
		return entry;
	}

	private static void put(ArchiveOutputStream archive, ArchiveEntry entry, String content) throws IOException {
		archive.putArchiveEntry(entry);
		// Link entries pass an empty string, so no content bytes follow their header.
		archive.write(content.getBytes());
		archive.closeArchiveEntry();
	}
}
