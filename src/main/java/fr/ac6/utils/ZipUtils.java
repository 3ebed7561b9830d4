/*
 * Unpacks a zip archive into a destination, handing each entry to ArchiveUtils.writeEntry in the
 * order of the zip's entry list.
 */
package fr.ac6.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Zip archives
 */
public class ZipUtils {
	public static final String ARCHIVE_ZIP_EXTENSION = ".zip";

	static void extract(File archive, File destination, int stripComponents, IProgressMonitor monitor) throws IOException {
		try (ZipFile zip = new ZipFile(archive)) {
			for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
				try (InputStream input = zip.getInputStream(entry)) {
					// Zip entries never become hard links here. A Unix symlink's target is read
					// from the entry, and an entry without Unix attributes reports mode 0, so it
					// is not made executable.
					ArchiveUtils.writeEntry(destination, stripComponents, entry.getName(), entry.isDirectory(),
							entry.isUnixSymlink() ? zip.getUnixSymlink(entry) : null, false, entry.getUnixMode(), input, monitor);
				}
			}
		}
	}
}
