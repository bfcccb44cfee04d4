package com.miremex.ui;

import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMModel;

/**
 * The import lines of generated sources.
 */
public class ImportsCollector {
	public static final ImportsCollector INSTANCE = new ImportsCollector();

	public String collectImports(OMModel model, OMAbstractModelElement element) {
		throw new UnsupportedOperationException();
	}
}
