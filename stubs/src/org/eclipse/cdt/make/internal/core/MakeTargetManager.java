// Stand-in for Eclipse CDT (see README): only what the kernel plug-in calls, written from its callers.
package org.eclipse.cdt.make.internal.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.make.core.IMakeTarget;
import org.eclipse.cdt.make.core.IMakeTargetManager;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/** Make targets, stored with their project once added, later changes included */
public class MakeTargetManager implements IMakeTargetManager {
	/** The one target builder of this stand-in */
	private static final String MAKE_TARGET_BUILDER = "org.eclipse.cdt.build.MakeTargetBuilder";

	@Override
	public String[] getTargetBuilders(IProject project) {
		// This stub always offers this one builder; CDT lists the make target builders configured
		// for the project.
		return new String[] { MAKE_TARGET_BUILDER };
	}

	@Override
	public IMakeTarget createTarget(IProject project, String name, String targetBuilderID) throws CoreException {
		MakeTarget target = new MakeTarget(project, name, null);
		target.setBuildAttribute("targetBuilderID", targetBuilderID);
		return target;
	}

	@Override
	public void addTarget(IMakeTarget target) throws CoreException {
		MakeTarget makeTarget = (MakeTarget) target;
		// This stub reuses a name that is already stored and overwrites that target's attributes.
		// CDT's manager instead refuses to add a target whose name already exists in its
		// container.
		makeTarget.node = targets(makeTarget.project).node(target.getName());
		for (Map.Entry<String, String> attribute : makeTarget.attributes.entrySet()) {
			makeTarget.setBuildAttribute(attribute.getKey(), attribute.getValue());
		}
	}

	@Override
	public IMakeTarget[] getTargets(IProject project) throws CoreException {
		try {
			Preferences node = targets(project);
			String[] names = node.childrenNames();
			IMakeTarget[] result = new IMakeTarget[names.length];
			for (int i = 0; i < names.length; i++) {
				result[i] = new MakeTarget(project, names[i], node.node(names[i]));
			}
			return result;
		} catch (BackingStoreException e) {
			throw new CoreException(Status.error("Cannot read the make targets of " + project.getName(), e));
		}
	}

	private static Preferences targets(IProject project) {
		return new ProjectScope(project).getNode(MakeCorePlugin.PLUGIN_ID).node("targets");
	}

	private static class MakeTarget implements IMakeTarget {
		private final IProject project;
		private final String name;
		private final Map<String, String> attributes = new LinkedHashMap<>();
		/** Where the target is stored, once added */
		private Preferences node;

		MakeTarget(IProject project, String name, Preferences node) {
			this.project = project;
			this.name = name;
			this.node = node;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void setBuildAttribute(String name, String value) throws CoreException {
			attributes.put(name, value);
			if (node != null) {
				try {
					node.put(name, value);
					node.flush();
				} catch (BackingStoreException e) {
					throw new CoreException(Status.error("Cannot store the make target " + this.name, e));
				}
			}
		}

		@Override
		public void setUseDefaultBuildCmd(boolean useDefault) throws CoreException {
			setBuildAttribute("useDefaultBuildCmd", Boolean.toString(useDefault));
		}
	}
}
