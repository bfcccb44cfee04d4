package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.experiment.optimization.OMOptimizationExperiment;

public class OptimizationExperimentGenerator extends ElementGenerator {

	public String generate(OMOptimizationExperiment element, List<ICodePlace> markups, int logBufferLength, IModelGenerationContext context) {
		throw new UnsupportedOperationException();
	}
}
