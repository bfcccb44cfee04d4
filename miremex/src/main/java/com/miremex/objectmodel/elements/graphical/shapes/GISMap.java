/*
 * A map element whose shape files are resources kept in a list filled in place; the model
 * utilities look up an agent's first map.
 */
package com.miremex.objectmodel.elements.graphical.shapes;

import java.util.ArrayList;
import java.util.List;

import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.resources.OMResource;

import lombok.Getter;

/**
 * A map drawn from ESRI shape files.
 */
@Getter
public class GISMap extends OMAbstractModelElement {
	private final List<OMResource> shapeFiles = new ArrayList<>();
}
