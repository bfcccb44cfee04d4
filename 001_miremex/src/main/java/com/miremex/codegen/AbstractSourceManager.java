package com.miremex.codegen;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;

import com.miremex.codegen.markup.ICodePlace;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.support.ModelWorkSupport;
import com.miremex.util.ALListenerList;

import lombok.SneakyThrows;

/**
 * Writes a model's generated sources into its Eclipse project.
 */
public abstract class AbstractSourceManager {
	protected final OMModel model;
	protected final ModelWorkSupport workSupport;
	private final long mode;
	private final ALListenerList<IGenerationListener> listeners = new ALListenerList<>();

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

	/**
	 * {@code src/<package path>} of the model's project, created when missing.
	 */
	public IFolder getModelPackageFolder() {
		return workSupport.getPackageFolder();
	}

	public IFolder getGenSourcesFolder() {
		return workSupport.getSourceFolder();
	}

	/**
	 * Creates or replaces the element's source as UTF-8. The listeners receive the resource with
	 * the markups on it before and after it is written.
	 */
	@SneakyThrows
	public void saveJavaResource(OMAbstractModelElement element, String code, List<ICodePlace> markups) {
		JavaResource resource = workSupport.getJavaResource(element, getGenerationMode());
		resource.getCodePlaces().addAll(markups);
		fireBeforeGenerate(resource);
		IFile file = resource.getSourceFile();
		file.write(code.getBytes(StandardCharsets.UTF_8), true, false, false, null);
		file.setCharset(StandardCharsets.UTF_8.name(), null);
		fireAfterGenerate(resource);
	}

	/**
	 * Listeners of this manager only; they hear before the subclass's own listeners.
	 */
	public void addGenerationListener(IGenerationListener listener) {
		listeners.addImpl(listener);
	}

	public void removeGenerationListener(IGenerationListener listener) {
		listeners.removeImpl(listener);
	}

	protected void fireBeforeGenerate(JavaResource resource) {
		listeners.forEach(l -> l.beforeGenerate(resource, getGenerationMode()));
	}

	protected void fireAfterGenerate(JavaResource resource) {
		listeners.forEach(l -> l.afterGenerate(resource, getGenerationMode()));
	}
}
