/*
 * A model element with only a build-exclusion flag and a description of its own.
 */
package com.miremex.objectmodel.elements.graphical.ports;

import com.miremex.objectmodel.elements.OMAbstractModelElement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OMPort extends OMAbstractModelElement {
	private boolean excludeFromBuild;
	private String description;
}
