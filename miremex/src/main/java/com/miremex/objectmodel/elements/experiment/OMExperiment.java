package com.miremex.objectmodel.elements.experiment;

import com.miremex.codegen.IGeneratable;
import com.miremex.objectmodel.elements.OMAbstractContainerElement;
import com.miremex.objectmodel.elements.OMActiveObjectClass;

import lombok.Getter;
import lombok.Setter;

/**
 * An experiment: how the model is run, and the agent class it runs when it has one.
 */
@Getter
@Setter
public abstract class OMExperiment extends OMAbstractContainerElement implements IExperiment, IGeneratable {
	private OMActiveObjectClass activeObjectClass;
	private String vmArgs;
	private int maximumMemory = 512;
	private String commandLineArguments;
}
