package fr.ac6.linux.kernel;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants shared by the kernel plugin: file names, image targets and the environment variable
 * names passed to make.
 */
public interface IKernelConstants {
	/** Name of the resources directory */
	static final String RESOURCES_DIRECTORY_NAME = "resources";
	/** Name of the manifest file */
	public static final String MANIFEST_FILE = ".kernel";
	/** Name of the GNU makefile file */
	public static final String GNUMAKEFILE_FILE = "GNUmakefile";
	/** The Kernel architecture sub-folder name */
	public static final String KERNEL_ARCH_FOLDER = "arch";
	/** The Kernel configuration sub-folder name inside Kernel architecture folder  */
	public static final String KERNEL_CONFIGS_SUBFOLDER = "configs";
	/** Option of directory source */
	public static final String KERNEL_SRC_DIRECTORY = "directory";
	/** Option of archive source */
	public static final String KERNEL_SRC_ARCHIVE = "archive";
	/** Target vmlinux */
	public static final String IMAGE_VMLINUX = "vmlinux";
	/** Target Image */
	public static final String IMAGE_IMAGE = "Image";
	/** Target zImage */
	public static final String IMAGE_ZIMAGE = "zImage";
	/** Target uImage */
	public static final String IMAGE_UIMAGE = "uImage";
	/** Target xipImage */
	public static final String IMAGE_XIPIMAGE = "xipImage";
	/** Target bootpImage */
	public static final String IMAGE_BOOTPIMAGE = "bootpImage";

	/** Marks the ARCH environment variable */
	public static final String ARCH_ENVVAR= "ARCH";
	/** Marks the cross compiler environment variable */
	public static final String CROSS_COMPILER_ENVVAR= "CROSS_COMPILE";
	/** Marks the LOADADDR environment variable */
	public static final String LOADADDR_ENVVAR= "LOADADDR";

	/** Default cross compilers */
	public static final Map<String, String> DEFAULT_CROSS_COMPILER =
		new HashMap<String, String>() {{
			// Keys are kernel ARCH values and values are CROSS_COMPILE prefixes. The kernel build
			// appends tool names such as gcc to the prefix, so the trailing dash is required.
			put("arm", "arm-linux-gnueabihf-");
			put("arm64", "aarch64-linux-gnu-");
		}};
}
