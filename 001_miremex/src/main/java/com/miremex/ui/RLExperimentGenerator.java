package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.experiment.OMRLExperiment;

public class RLExperimentGenerator extends ElementGenerator {

	public String generate(OMRLExperiment element, List<ICodePlace> markups, IModelGenerationContext context) {
		throw new UnsupportedOperationException();
	}
}
