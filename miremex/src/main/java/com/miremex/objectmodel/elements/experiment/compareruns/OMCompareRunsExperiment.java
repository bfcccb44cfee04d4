/*
 * An experiment kind that adds no fields or methods to OMExperiment.
 */
package com.miremex.objectmodel.elements.experiment.compareruns;

import com.miremex.objectmodel.elements.experiment.OMExperiment;

public class OMCompareRunsExperiment extends OMExperiment {
}
