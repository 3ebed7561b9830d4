package fr.ac6.linux.kernel;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class KernelPlugin extends AbstractUIPlugin {

	/** The plug-in ID */
	public static final String PLUGIN_ID = "fr.ac6.linux.kernel";

	/** The shared instance */
	private static KernelPlugin plugin;

	/**
	 * The shared instance is set only after the superclass has started, so getDefault returns null
	 * until then.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass stops, so getDefault returns null while and after the
		// plug-in stops.
		plugin = null;
		super.stop(context);
	}

	public static KernelPlugin getDefault() {
		return plugin;
	}

	/**
	 * Only delegates to logException, which both logs and shows the dialog.
	 */
	public static void errorDialog(String title, String message, Exception e) {
		logException(e, title, message);
	}

	public static void logException(Throwable e, String title, String message) {
		Platform.getLog(KernelPlugin.class).log(new Status(IStatus.ERROR, PLUGIN_ID, title + ": " + message, e));
		// The reason of a wrapper without a message (InvocationTargetException) is its cause's
		final Throwable cause = e.getMessage() == null && e.getCause() != null ? e.getCause() : e;
		final IStatus reason = new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(cause.getMessage()), cause);
		// Also called from worker threads: the dialog opens on the display's thread
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				// With a null parent the dialog opens without an owning shell.
				ErrorDialog.openError(null, title, message, reason);
			}
		});
	}
}
