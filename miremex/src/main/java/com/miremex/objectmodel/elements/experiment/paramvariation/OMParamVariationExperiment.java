/*
 * An experiment kind that holds nothing beyond the shared experiment fields.
 */
package com.miremex.objectmodel.elements.experiment.paramvariation;

import com.miremex.objectmodel.elements.experiment.OMExperiment;

public class OMParamVariationExperiment extends OMExperiment {
}
