package com.miremex.objectmodel.support;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

import com.miremex.codegen.GenerationMode;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMModel;

import lombok.SneakyThrows;

/**
 * The model's Eclipse project: named after the model and located at the model folder.
 */
public class ModelWorkSupport {
	private final OMModel model;

	public ModelWorkSupport(OMModel model) {
		this.model = model;
	}

	/**
	 * Creates the project when missing and opens it. Autobuild is turned off, since nothing here
	 * builds, and it would otherwise run after each change.
	 */
	@SneakyThrows
	public IProject getProject() {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(model.getName());
		if (!project.exists()) {
			IWorkspaceDescription workspaceDescription = workspace.getDescription();
			workspaceDescription.setAutoBuilding(false);
			workspace.setDescription(workspaceDescription);
			IProjectDescription description = workspace.newProjectDescription(project.getName());
			description.setLocation(IPath.fromOSString(model.getModelFolder()));
			project.create(description, null);
		}
		if (!project.isOpen()) {
			project.open(null);
		}
		return project;
	}

	public IFolder getSourceFolder() {
		return getProject().getFolder("src");
	}

	/**
	 * {@code src/<package path>}, created with its parents when missing.
	 */
	@SneakyThrows
	public IFolder getPackageFolder() {
		IFolder folder = getSourceFolder().getFolder(model.getJavaPackageName().replace('.', '/'));
		create(folder);
		return folder;
	}

	private static void create(IContainer container) throws CoreException {
		if (!container.exists()) {
			create(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}

	/**
	 * The element's source, {@code <package folder>/<Name>.java}.
	 */
	public JavaResource getJavaResource(OMAbstractModelElement element, GenerationMode mode) {
		return new JavaResource(element, getPackageFolder().getFile(element.getName() + ".java"));
	}
}
