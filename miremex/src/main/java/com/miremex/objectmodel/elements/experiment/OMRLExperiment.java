/*
 * A kind of experiment that has only the settings all experiments share.
 */
package com.miremex.objectmodel.elements.experiment;

public class OMRLExperiment extends OMExperiment {
}
