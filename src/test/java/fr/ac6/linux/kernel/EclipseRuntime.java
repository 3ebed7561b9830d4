/*
 * Starts one Equinox framework per JVM for tests. It installs the bundles that a script prints,
 * plus the local stubs and compiled classes, resolves them and starts a fixed list in order. It
 * also answers FrameworkUtil's class-to-bundle question by reading the Bundle-SymbolicName from
 * the manifest of each class's jar or folder. start fills BY_NAME, which getBundle reads. Answers
 * are cached per location, including empty ones, so start must run before bundles are looked up.
 */
package fr.ac6.linux.kernel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.resources.ResourcesPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Boots Equinox in the test JVM with the IDE's bundles (start-eclipse.sh --bundles), the CDT stand-in
 * and this plug-in, so that the workspace is the real one. With bootdelegation the bundles' classes are
 * the test classpath's; this class maps them back to their bundles for FrameworkUtil.
 */
public final class EclipseRuntime implements FrameworkUtilHelper {
	/** Lazy activation never fires here: these start explicitly, in order */
	private static final String[] STARTED = { "org.apache.felix.scr", "org.eclipse.equinox.common",
			"org.eclipse.core.jobs", "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences",
			"org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime",
			"org.eclipse.core.filesystem", "org.eclipse.core.expressions", "org.eclipse.core.resources" };
	/**
	 * Maps a symbolic name to its installed bundle; a later install with the same name replaces
	 * the earlier entry.
	 */
	private static final Map<String, Bundle> BY_NAME = new ConcurrentHashMap<>();
	/**
	 * Cache of getBundle answers, keyed by the code-source path of a class.
	 */
	private static final Map<Path, Optional<Bundle>> BY_LOCATION = new ConcurrentHashMap<>();
	/**
	 * Stays null until the first start; the synchronized start makes further calls return at once.
	 */
	private static Framework framework;

	public static synchronized void start() throws Exception {
		if (framework != null)
			return;
		Path tmp = Files.createTempDirectory("kernel-eclipse");
		Map<String, String> properties = new HashMap<>();
		// Delegating every package to the parent loader makes bundle classes the same classes as
		// those on the test classpath.
		properties.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		properties.put("osgi.parentClassloader", "app");
		// A fresh temporary directory gives each JVM run an empty configuration and workspace.
		properties.put("osgi.configuration.area", tmp.resolve("configuration").toUri().toString());
		properties.put("osgi.instance.area", tmp.resolve("workspace").toUri().toString());
		// Takes the first FrameworkFactory on the classpath; if there is none, this throws
		// NoSuchElementException.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		framework.start();
		BundleContext context = framework.getBundleContext();

		List<Path> locations = new ArrayList<>();
		// The script runs from the working directory and its errors go to the test output; each
		// line of its standard output names one bundle.
		Process script = new ProcessBuilder("bash", "start-eclipse.sh", "--bundles").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(script.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The prefix and everything from the first '@' are dropped, so
				// reference:file:plugins/a.jar@start becomes plugins/a.jar.
				locations.add(Paths.get(line.replaceFirst("^reference:file:", "").replaceFirst("@.*", "")));
			}
		}
		// The exit code is awaited only after the output is fully read, so the script cannot stall
		// on a full pipe.
		if (script.waitFor() != 0)
			throw new IllegalStateException("start-eclipse.sh --bundles failed");
		// Paths relative to the working directory; installed last, these bundles override script
		// bundles that share a symbolic name in BY_NAME.
		locations.add(Paths.get("stubs"));
		locations.add(Paths.get("target/classes"));
		for (Path location : locations) {
			// A reference: location installs the jar or folder in place.
			Bundle bundle = context.installBundle("reference:" + location.toUri());
			BY_NAME.put(bundle.getSymbolicName(), bundle);
		}
		// A null list resolves every unresolved bundle.
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		for (String name : STARTED) {
			// A listed name that was never installed fails here with a NullPointerException.
			BY_NAME.get(name).start();
		}
		// At JVM exit the workspace is saved before the framework stops; failures are only
		// printed.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				ResourcesPlugin.getWorkspace().save(true, null);
				framework.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
	}

	/** The bundle of the jar or folder that the class comes from, by its Bundle-SymbolicName */
	@Override
	public Optional<Bundle> getBundle(Class<?> type) {
		CodeSource source = type.getProtectionDomain().getCodeSource();
		// A class without a code source, such as one from the bootstrap loader, has no bundle.
		if (source == null)
			return Optional.empty();
		return BY_LOCATION.computeIfAbsent(Paths.get(URI.create(source.getLocation().toString())), path -> {
			// A folder such as target/classes keeps its manifest as a file, while a jar keeps it
			// as an entry.
			try (InputStream input = Files.isDirectory(path) ? Files.newInputStream(path.resolve("META-INF/MANIFEST.MF"))
					: new JarFile(path.toFile()).getInputStream(new JarEntry("META-INF/MANIFEST.MF"))) {
				String name = new Manifest(input).getMainAttributes().getValue("Bundle-SymbolicName");
				// The header may carry attributes after ';', so "a.b; singleton:=true" is looked
				// up as "a.b".
				return Optional.ofNullable(name == null ? null : BY_NAME.get(name.split(";")[0].trim()));
			} catch (Exception e) {
				// A location without a readable manifest maps to no bundle, and that answer is
				// cached too.
				return Optional.empty();
			}
		});
	}
}
