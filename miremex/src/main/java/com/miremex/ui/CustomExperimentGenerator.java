/*
 * Writes a custom experiment as a class extending the engine's CustomExperiment, generic in its
 * agent class and with a createRoot method when it has one.
 */
package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.experiment.OMCustomExperiment;

public class CustomExperimentGenerator extends ExperimentGenerator {

	public String generate(OMCustomExperiment element, List<ICodePlace> markups, IModelGenerationContext context) {
		return generateClass(element, element.getActiveObjectClass(), "CustomExperiment", markups);
	}
}
