package com.miremex.codegen;

import com.miremex.codegen.markup.JavaResource;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.support.ModelWorkSupport;
import com.miremex.util.ALListenerList;

/**
 * What every source manager holds, wherever it writes: the model, its work support, the mode
 * given at construction and the manager's own generation listeners.
 */
public abstract class BaseSourceManager {
	protected final OMModel model;
	protected final ModelWorkSupport workSupport;
	private final long mode;
	private final ALListenerList<IGenerationListener> listeners = new ALListenerList<>();

	protected BaseSourceManager(OMModel model, ModelWorkSupport workSupport, long mode) {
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
