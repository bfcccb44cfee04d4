package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.experiment.compareruns.OMCompareRunsExperiment;

public class CompareRunsExperimentGenerator extends ElementGenerator {

	public String generate(OMCompareRunsExperiment element, List<ICodePlace> markups, IModelGenerationContext context) {
		throw new UnsupportedOperationException();
	}
}
