package com.miremex.objectmodel.elements.experiment;

import com.miremex.objectmodel.elements.OMModel;

/**
 * What a run script needs of an experiment.
 */
public interface IExperiment {

	OMModel getModel();

	String getName();

	String getVmArgs();

	int getMaximumMemory();

	String getCommandLineArguments();
}
