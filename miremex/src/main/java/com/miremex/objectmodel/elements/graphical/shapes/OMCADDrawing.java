/*
 * A drawing element that refers to its CAD file through a resource reference. It is 100 by 100
 * until resized, and its layers sit in a list filled in place.
 */
package com.miremex.objectmodel.elements.graphical.shapes;

import java.util.ArrayList;
import java.util.List;

import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.references.OMResourceReference;

import lombok.Getter;
import lombok.Setter;

/**
 * A drawing of a CAD file's layers.
 */
@Getter
@Setter
public class OMCADDrawing extends OMAbstractModelElement {
	private OMResourceReference resourceReference;
	private boolean invertDefaultColors;
	private double width = 100;
	private double height = 100;
	private final List<OMCADLayer> layers = new ArrayList<>();
}
