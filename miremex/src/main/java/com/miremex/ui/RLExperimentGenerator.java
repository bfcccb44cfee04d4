/*
 * Writes an RL experiment as a class extending the engine's RLExperiment, generic in its agent
 * class and with createRoot when it has one.
 */
package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.experiment.OMRLExperiment;

public class RLExperimentGenerator extends ExperimentGenerator {

	public String generate(OMRLExperiment element, List<ICodePlace> markups, IModelGenerationContext context) {
		return generateClass(element, element.getActiveObjectClass(), "RLExperiment", markups);
	}
}
