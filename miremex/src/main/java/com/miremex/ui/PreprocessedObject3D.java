package com.miremex.ui;

import com.miremex.objectmodel.elements.graphical.shapes.OMObject3D;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A 3D object with the bounds of its rendered image.
 */
@Getter
@AllArgsConstructor
public class PreprocessedObject3D {
	private final OMObject3D object3D;
	private final double x;
	private final double y;
	private final double width;
	private final double height;
}
