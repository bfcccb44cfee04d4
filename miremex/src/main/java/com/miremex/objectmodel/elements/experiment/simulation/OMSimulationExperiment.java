/*
 * A kind of experiment that declares no members of its own.
 */
package com.miremex.objectmodel.elements.experiment.simulation;

import com.miremex.objectmodel.elements.experiment.OMExperiment;

public class OMSimulationExperiment extends OMExperiment {
}
