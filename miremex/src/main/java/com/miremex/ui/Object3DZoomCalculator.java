package com.miremex.ui;

import com.miremex.objectmodel.elements.graphical.shapes.OMObject3D;

public class Object3DZoomCalculator {

	/**
	 * The zoom an object is rendered at: its scale.
	 */
	public static float calculateZoom(OMObject3D object3D) {
		return (float) object3D.getScale();
	}
}
