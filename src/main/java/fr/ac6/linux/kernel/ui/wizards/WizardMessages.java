/*
 * Looks up the wizard's UI strings in a resource bundle that is loaded once, when the class is
 * first used.
 */
package fr.ac6.linux.kernel.ui.wizards;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class WizardMessages {
	private static final String BUNDLE_NAME = "fr.ac6.linux.kernel.ui.wizards.WizardMessages";
	
	private static final ResourceBundle RESOURCE_BUNDLE = 
		ResourceBundle.getBundle(BUNDLE_NAME);
	
	private WizardMessages() { }
	
	public static String getString(String key) {
		try {
			// A missing key does not throw; it comes back wrapped in exclamation marks, for
			// example "!wizard.x!".
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) { 
			return '!' + key + '!';
		}
	}
}
