/*
 * An experiment kind that declares nothing beyond the shared experiment settings.
 */
package com.miremex.objectmodel.elements.experiment;

public class OMTestExperiment extends OMExperiment {
}
