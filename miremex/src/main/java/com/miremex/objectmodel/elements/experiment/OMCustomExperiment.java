/*
 * An experiment kind that adds no members to what every experiment holds.
 */
package com.miremex.objectmodel.elements.experiment;

public class OMCustomExperiment extends OMExperiment {
}
