/*
 * Writes a simulation experiment as a class extending the engine's plain Experiment type, generic
 * in its agent class and with createRoot when it has one.
 */
package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.experiment.simulation.OMSimulationExperiment;

public class SimulationExperimentGenerator extends ExperimentGenerator {

	public String generate(OMSimulationExperiment element, List<ICodePlace> markups, IModelGenerationContext context) {
		return generateClass(element, element.getActiveObjectClass(), "Experiment", markups);
	}
}
