/*
 * A kind of experiment that keeps only the settings every experiment has.
 */
package com.miremex.objectmodel.elements.experiment.optimization;

import com.miremex.objectmodel.elements.experiment.OMExperiment;

public class OMOptimizationExperiment extends OMExperiment {
}
