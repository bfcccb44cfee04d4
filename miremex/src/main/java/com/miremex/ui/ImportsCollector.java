package com.miremex.ui;

import com.miremex.objectmodel.elements.OMAbstractContainerElement;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.util.StringUtilities;

/**
 * The import lines of generated sources.
 */
public class ImportsCollector {
	public static final ImportsCollector INSTANCE = new ImportsCollector();

	/**
	 * The engine's package, the package of each model the model depends on and, for a container,
	 * its own import text; with no element, the imports the whole model shares.
	 */
	public String collectImports(OMModel model, OMAbstractModelElement element) {
		StringBuilder imports = new StringBuilder("import com.miremex.engine.*;\n");
		model.getDependencies().stream()
				.filter(reference -> reference.isResolved() && reference.getElement() instanceof OMModel)
				.forEach(reference -> imports.append("import ").append(((OMModel) reference.getElement()).getJavaPackageName()).append(".*;\n"));
		if (element instanceof OMAbstractContainerElement container && StringUtilities.containsCode(container.getImportText())) {
			imports.append(container.getImportText().strip()).append('\n');
		}
		return imports.toString();
	}
}
