package fr.ac6.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Extracts the zip and tar archives described by ZipUtils and TarUtils
 */
public class ArchiveUtils {

	/**
	 * True only for an existing regular file whose name ends in ".zip" or one of the tar
	 * extensions, compared case-sensitively.
	 */
	public static boolean isArchive(File file) {
		if (!file.isFile())
			return false;
		if (file.getName().endsWith(ZipUtils.ARCHIVE_ZIP_EXTENSION))
			return true;
		for (String extension : TarUtils.EXTENSIONS) {
			if (file.getName().endsWith(extension))
				return true;
		}
		return false;
	}

	public static void extract(File archive, File destination, IProgressMonitor monitor) throws FileNotFoundException, IOException {
		extract(archive, destination, 0, monitor);
	}

	/**
	 * Extracts the archive, dropping the first stripComponents components of each entry's path
	 */
	public static void extract(File archive, File destination, int stripComponents, IProgressMonitor monitor) throws FileNotFoundException, IOException {
		if (!archive.isFile())
			throw new FileNotFoundException(archive.getPath());
		if (!isArchive(archive))
			throw new IOException("Not a supported archive: " + archive.getPath());
		if (archive.getName().endsWith(ZipUtils.ARCHIVE_ZIP_EXTENSION)) {
			// The destination must be canonical: target compares canonical paths against it, so a
			// destination reached through a link would reject every entry.
			ZipUtils.extract(archive, destination.getCanonicalFile(), stripComponents, monitor);
		} else {
			TarUtils.extract(archive, destination.getCanonicalFile(), stripComponents, monitor);
		}
	}

	/**
	 * Writes one entry: a directory, a symbolic link to linkName (a hard link to the entry linkName if hardLink),
	 * or a file read from input
	 */
	static void writeEntry(File destination, int stripComponents, String name, boolean directory, String linkName,
			boolean hardLink, int mode, InputStream input, IProgressMonitor monitor) throws IOException {
		// A null target means the entry had no components left once stripped; it is skipped.
		Path target = target(destination, stripComponents, name);
		if (target == null)
			return;
		monitor.subTask(target.toString());
		if (directory) {
			Files.createDirectories(target);
			return;
		}
		Files.createDirectories(target.getParent());
		// Creating a link fails when something is already at the target, so any earlier file or
		// link there goes first.
		Files.deleteIfExists(target);
		if (linkName != null && hardLink) {
			// A hard link names another entry, which is stripped and placed the same way as this
			// one.
			Files.createLink(target, target(destination, stripComponents, linkName));
		} else if (linkName != null) {
			// The link text is written as given, so a relative one resolves from the link's own
			// folder.
			Files.createSymbolicLink(target, Paths.get(linkName));
		} else {
			Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
			// Any execute bit (owner, group or other) makes the file executable for everyone: 0744
			// and 0755 both end as executable by all, and 0644 is left as written.
			if ((mode & 0111) != 0) {
				target.toFile().setExecutable(true, false);
			}
		}
	}

	/**
	 * Where the entry name goes once its first stripComponents components are dropped, or null if none is left;
	 * refuses a place outside the (canonical) destination, reached by '..' or through a link extracted before
	 */
	private static Path target(File destination, int stripComponents, String name) throws IOException {
		Path path = Paths.get(name);
		// For example, with stripComponents 1, "linux/Makefile" becomes "Makefile" and "linux/"
		// alone becomes null.
		if (path.getNameCount() <= stripComponents)
			return null;
		Path target = destination.toPath().resolve(path.subpath(stripComponents, path.getNameCount())).normalize();
		// normalize has already removed "..", and the canonical parent also catches a folder that
		// is a link extracted earlier.
		if (!target.getParent().toFile().getCanonicalFile().toPath().startsWith(destination.toPath()))
			throw new IOException("Entry outside the destination: " + name);
		return target;
	}
}
