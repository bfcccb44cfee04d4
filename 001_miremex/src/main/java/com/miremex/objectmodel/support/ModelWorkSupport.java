package com.miremex.objectmodel.support;

import com.miremex.codegen.GenerationMode;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.objectmodel.elements.OMAbstractContainerElement;
import com.miremex.objectmodel.elements.OMModel;

/**
 * The model's Eclipse project.
 */
public class ModelWorkSupport {
	private final OMModel model;

	public ModelWorkSupport(OMModel model) {
		this.model = model;
	}

	public JavaResource getJavaResource(OMAbstractContainerElement element, GenerationMode mode) {
		throw new UnsupportedOperationException();
	}
}
