/*
 * Copies a directory tree as a file-tree walk visitor. Each directory is recreated under the
 * destination before its entries are visited, so a file's parent always exists when the file is
 * copied. Each file goes to the same relative path, and its name is reported as a monitor
 * sub-task.
 */
package fr.ac6.linux.kernel.utils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Copies a directory tree; symbolic links and permissions are kept as they are,
 * files already in the destination (such as .project and .kernel) are kept.
 */
public class CopyDirVisitor extends SimpleFileVisitor<Path> {
	private final Path source;
	private final Path destination;
	private final IProgressMonitor monitor;

	public CopyDirVisitor(Path source, Path destination, IProgressMonitor monitor) {
		this.source = source;
		this.destination = destination;
		this.monitor = monitor;
	}

	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		// createDirectories does not fail when the directory already exists, so copying into a
		// destination that holds part of the tree works.
		Files.createDirectories(destination.resolve(source.relativize(dir)));
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		// For source /a and file /a/b/c, the target is the destination's b/c.
		Path target = destination.resolve(source.relativize(file));
		monitor.subTask("Copying " + source.relativize(file));
		// A dangling link already at the target counts as present here, so it is not replaced
		// either.
		if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
			Files.copy(file, target, LinkOption.NOFOLLOW_LINKS, StandardCopyOption.COPY_ATTRIBUTES);
		}
		return FileVisitResult.CONTINUE;
	}
}
