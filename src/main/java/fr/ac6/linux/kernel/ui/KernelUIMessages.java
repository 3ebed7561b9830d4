/*
 * Exposes localized error and cancel texts for the new-kernel wizard as static fields loaded
 * through Eclipse NLS.
 */
package fr.ac6.linux.kernel.ui;

import org.eclipse.osgi.util.NLS;

public class KernelUIMessages extends NLS {
	/**
	 * NLS.initializeMessages gives each public static String field the bundle entry whose key
	 * equals the field name, so renaming a field means renaming its key too.
	 */
	private static final String BUNDLE_NAME = "fr.ac6.linux.kernel.ui.messages";//$NON-NLS-1$

	public static String KernelWizard_NewKernel_error_title;
	public static String KernelWizard_NewKernel_error_message_failed;
	public static String KernelWizard_NewKernel_error_message_interrupted;
	public static String KernelWizard_NewKernel_cancel_title;
	public static String KernelWizard_NewKernel_cancel_message;
	
	static {
		// Initialize resource bundle.
		NLS.initializeMessages(BUNDLE_NAME, KernelUIMessages.class);
	}
}
