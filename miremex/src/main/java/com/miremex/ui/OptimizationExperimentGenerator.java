/*
 * Writes an optimization experiment as a class extending the engine's OptimizationExperiment, with
 * the caller's log buffer length as a LOG_BUFFER_LENGTH constant placed before any createRoot
 * method.
 */
package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.experiment.optimization.OMOptimizationExperiment;

public class OptimizationExperimentGenerator extends ExperimentGenerator {

	public String generate(OMOptimizationExperiment element, List<ICodePlace> markups, int logBufferLength, IModelGenerationContext context) {
		return generateClass(element, element.getActiveObjectClass(), "OptimizationExperiment", markups,
				"\tpublic static final int LOG_BUFFER_LENGTH = " + logBufferLength + ";\n\n");
	}
}
