// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.core.dom;

public interface IPDOMManager {
	public static final String ID_NO_INDEXER = "org.eclipse.cdt.core.nullIndexer";
}
