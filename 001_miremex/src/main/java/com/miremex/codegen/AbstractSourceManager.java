package com.miremex.codegen;

import java.util.List;

import org.eclipse.core.resources.IFolder;

import com.miremex.codegen.markup.ICodePlace;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.support.ModelWorkSupport;

/**
 * Writes a model's generated sources into its Eclipse project.
 */
public abstract class AbstractSourceManager {
	protected final OMModel model;
	protected final ModelWorkSupport workSupport;
	private final long mode;

	protected AbstractSourceManager(OMModel model, ModelWorkSupport workSupport, long mode) {
		this.model = model;
		this.workSupport = workSupport;
		this.mode = mode;
	}

	public OMModel getModel() {
		return model;
	}

	public long getMode() {
		return mode;
	}

	public abstract GenerationMode getGenerationMode();

	public abstract void setRenderParams(OMActiveObjectClass topLevelClass, boolean renderAll);

	public IFolder getModelPackageFolder() {
		throw new UnsupportedOperationException();
	}

	public IFolder getGenSourcesFolder() {
		throw new UnsupportedOperationException();
	}

	public void saveJavaResource(OMAbstractModelElement element, String code, List<ICodePlace> markups) {
		throw new UnsupportedOperationException();
	}

	protected void fireBeforeGenerate(JavaResource resource) {
	}

	protected void fireAfterGenerate(JavaResource resource) {
	}
}
