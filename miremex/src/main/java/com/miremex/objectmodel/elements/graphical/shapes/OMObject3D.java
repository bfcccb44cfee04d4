package com.miremex.objectmodel.elements.graphical.shapes;

import java.util.Map;

import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.resources.OMResource;

import lombok.Getter;
import lombok.Setter;

/**
 * A 3D object shown from its model file, at a scale and in an axis order. A colour table maps the
 * file's material names to RGB colours; an empty one keeps the file's own colours.
 */
@Getter
@Setter
public class OMObject3D extends OMAbstractModelElement {
	private long id;
	private OMResource resource;
	private AxisOrderEnum axisOrder = AxisOrderEnum.XYZ_AXIS_ORDER;
	private double scale = 1;
	private Map<String, Integer> colorTable = Map.of();
	/** The name of the animation pose the object is shown in; null for none. */
	private String selectedAnimationPose;

	public String getFileName() {
		return resource.getFileName();
	}

	public String getAbsoluteFileName() {
		return resource.getAbsolutePath().toString();
	}
}
