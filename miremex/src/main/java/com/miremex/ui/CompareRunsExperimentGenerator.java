/*
 * Writes a compare-runs experiment as a class extending the engine's CompareRunsExperiment,
 * generic in its agent class and with a createRoot method when it has one.
 */
package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.experiment.compareruns.OMCompareRunsExperiment;

public class CompareRunsExperimentGenerator extends ExperimentGenerator {

	public String generate(OMCompareRunsExperiment element, List<ICodePlace> markups, IModelGenerationContext context) {
		return generateClass(element, element.getActiveObjectClass(), "CompareRunsExperiment", markups);
	}
}
