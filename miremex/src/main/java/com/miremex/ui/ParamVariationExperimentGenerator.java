/*
 * Writes a parameter variation experiment as a class extending the engine's
 * ParamVariationExperiment, generic in its agent class and with createRoot when it has one.
 */
package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.experiment.paramvariation.OMParamVariationExperiment;

public class ParamVariationExperimentGenerator extends ExperimentGenerator {

	public String generate(OMParamVariationExperiment element, List<ICodePlace> markups, IModelGenerationContext context) {
		return generateClass(element, element.getActiveObjectClass(), "ParamVariationExperiment", markups);
	}
}
