// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IToolChain;

public class ToolChain implements IToolChain {
	private final String id;

	public ToolChain(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}
}
