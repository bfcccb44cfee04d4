/*
 * Holds a whole model as the root of the element tree. getModel ends here instead of walking
 * further up, and the constructor creates the database descriptor as the model's child. Each kind
 * of element sits in its own list, made once and filled in place; getContainers joins the agent
 * and experiment lists into one.
 */
package com.miremex.objectmodel.elements;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.miremex.objectmodel.elements.cloud.OMRunConfiguration;
import com.miremex.objectmodel.elements.database.OMMireMexDatabase;
import com.miremex.objectmodel.elements.dimension.OMDimension;
import com.miremex.objectmodel.elements.experiment.OMCustomExperiment;
import com.miremex.objectmodel.elements.experiment.OMRLExperiment;
import com.miremex.objectmodel.elements.experiment.OMTestExperiment;
import com.miremex.objectmodel.elements.experiment.compareruns.OMCompareRunsExperiment;
import com.miremex.objectmodel.elements.experiment.optimization.OMOptimizationExperiment;
import com.miremex.objectmodel.elements.experiment.paramvariation.OMParamVariationExperiment;
import com.miremex.objectmodel.elements.experiment.simulation.OMSimulationExperiment;
import com.miremex.objectmodel.elements.options.OMOptionsList;
import com.miremex.objectmodel.elements.references.OMReference;
import com.miremex.objectmodel.elements.resources.OMResource;

import lombok.Getter;
import lombok.Setter;

/**
 * A model: its folder on disk, its Java package and all its elements.
 */
@Getter
@Setter
public class OMModel extends OMAbstractModelElement {
	private String modelFolder;
	private String javaPackageName;
	private boolean generated;
	/**
	 * Set by the constructor; a descriptor given through the setter gets no parent or name here.
	 */
	private OMMireMexDatabase database;
	private OMRunConfiguration runConfiguration;
	private final List<OMReference<OMAbstractModelElement>> dependencies = new ArrayList<>();
	private final List<OMClassPathEntry> classPathEntries = new ArrayList<>();
	private final List<OMResource> resources = new ArrayList<>();
	private final List<OMDimension> dimensions = new ArrayList<>();
	private final List<OMActiveObjectClass> activeObjectClasses = new ArrayList<>();
	private final List<OMJavaClass> javaClasses = new ArrayList<>();
	private final List<OMOptionsList> optionsLists = new ArrayList<>();
	private final List<OMSimulationExperiment> simulationExperiments = new ArrayList<>();
	private final List<OMCompareRunsExperiment> compareRunsExperiments = new ArrayList<>();
	private final List<OMOptimizationExperiment> optimizationExperiments = new ArrayList<>();
	private final List<OMParamVariationExperiment> paramVariationExperiments = new ArrayList<>();
	/**
	 * With this capitalized name, Lombok's getter is getRLExperiments, the name buildModel calls.
	 */
	private final List<OMRLExperiment> RLExperiments = new ArrayList<>();
	private final List<OMCustomExperiment> customExperiments = new ArrayList<>();
	private final List<OMTestExperiment> testExperiments = new ArrayList<>();

	public OMModel() {
		// This comes first because the next two lines read the field it sets.
		setDatabase(new OMMireMexDatabase());
		database.setParent(this);
		database.setName("DBDescriptor");
	}

	@Override
	public OMModel getModel() {
		// Ends the walk up parents in OMAbstractModelElement.getModel, so an element added under
		// this model at any depth reaches it.
		return this;
	}

	/**
	 * The agents, then the experiments: the elements that hold a presentation.
	 */
	public List<OMAbstractContainerElement> getContainers() {
		// Builds a new list on each call, in a fixed order: agents, then each kind of experiment
		// from simulation through tests.
		return Stream.of(activeObjectClasses, simulationExperiments, compareRunsExperiments, optimizationExperiments,
				paramVariationExperiments, RLExperiments, customExperiments, testExperiments)
				.flatMap(List::stream).collect(Collectors.toList());
	}
}
