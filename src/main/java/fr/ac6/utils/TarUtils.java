/*
 * Unpacks a plain or compressed tar archive into a destination. Every entry goes to
 * ArchiveUtils.writeEntry, which strips the leading path components and writes the entry; the
 * suffix list here also feeds ArchiveUtils.isArchive.
 */
package fr.ac6.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Tar archives, plain or compressed
 */
public class TarUtils {
	public static final String ARCHIVE_TAR_EXTENSION = ".tar";
	public static final String ARCHIVE_TAR_BZ2_EXTENSION = ".tar.bz2";
	public static final String ARCHIVE_TAR_GZ_EXTENSION = ".tar.gz";
	public static final String ARCHIVE_TAR_XZ_EXTENSION = ".tar.xz";
	/** LZMA compressed tar */
	public static final String ARCHIVE_TAR_LZ_EXTENSION = ".tar.lzma";

	static final String[] EXTENSIONS = { ARCHIVE_TAR_EXTENSION, ARCHIVE_TAR_BZ2_EXTENSION, ARCHIVE_TAR_GZ_EXTENSION,
			ARCHIVE_TAR_XZ_EXTENSION, ARCHIVE_TAR_LZ_EXTENSION };

	static void extract(File archive, File destination, int stripComponents, IProgressMonitor monitor) throws IOException {
		// The stream is buffered because detecting the compression marks and resets it, and a bare
		// FileInputStream cannot do that.
		InputStream input = new BufferedInputStream(new FileInputStream(archive));
		try {
			// Only a name ending in .tar is read raw: linux.tar skips decompression, while
			// linux.tar.xz does not end with .tar and goes through the factory.
			if (!archive.getName().endsWith(ARCHIVE_TAR_EXTENSION)) {
				// The compression is told by the stream's signature
				input = new CompressorStreamFactory().createCompressorInputStream(input);
			}
			try (TarArchiveInputStream tar = new TarArchiveInputStream(input)) {
				TarArchiveEntry entry;
				while ((entry = tar.getNextTarEntry()) != null) {
					// The tar stream itself is the entry's input and yields only the current
					// entry's bytes. A hard link (isLink) passes hardLink true, so its name is
					// resolved inside the destination, and the mode carries the executable bits.
					ArchiveUtils.writeEntry(destination, stripComponents, entry.getName(), entry.isDirectory(),
							entry.isSymbolicLink() || entry.isLink() ? entry.getLinkName() : null, entry.isLink(), entry.getMode(), tar, monitor);
				}
			}
		} catch (CompressorException e) {
			// An unknown compression becomes an IOException, the only checked type that extract
			// declares.
			throw new IOException(e.getMessage(), e);
		} finally {
			input.close();
		}
	}
}
