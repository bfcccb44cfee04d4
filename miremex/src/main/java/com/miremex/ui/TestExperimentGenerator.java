/*
 * Writes a test experiment as a class extending the engine's TestExperiment, generic in its agent
 * class and with createRoot when it has one.
 */
package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.experiment.OMTestExperiment;

public class TestExperimentGenerator extends ExperimentGenerator {

	public String generate(OMTestExperiment element, List<ICodePlace> markups, IModelGenerationContext context) {
		return generateClass(element, element.getActiveObjectClass(), "TestExperiment", markups);
	}
}
