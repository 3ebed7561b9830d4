/*
 * Fixed English label strings for the kernel-project forms; the property page takes its
 * cross-compiler, image-format, load-address, architecture and default-configuration labels from
 * here.
 */
package fr.ac6.linux.kernel.ui;

public interface IKernelUIConstants {
	/**
	 * The source labels describe three kinds of kernel source: a local directory, an archive or a
	 * remote archive.
	 */
	public static final String SOURCES_MSG_LABEL = "Select the kernel source:";
	public static final String SOURCES_TYPE_DIR_LABEL = "Directory";
	public static final String SOURCES_TYPE_ARCHIVE_LABEL = "Archive";
	public static final String SOURCES_TYPE_REMOTE_ARCHIVE_LABEL = "Remote Archive";
	public static final String SOURCES_LOC_LABEL = "Location:";
	public static final String COPY_SOURCES_LABEL = "Copy sources into project";
	public static final String CROSS_COMPILER_PREFIX_LABEL = "GCC Cross-compiler prefix:";
	public static final String ARCHITECTURE_LABEL = "Architecture:";
	public static final String DEFCONFIG_LABEL = "Default configuration:";
	public static final String OUTPUT_IMAGE_LABEL = "Image format:";
	public static final String LOAD_ADDR_LABEL = "Start address (LOADADDR):";	
}
