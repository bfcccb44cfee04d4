/*
 * Axis orders for a 3D object; objects start with XYZ_AXIS_ORDER.
 */
package com.miremex.objectmodel.elements.graphical.shapes;

public enum AxisOrderEnum {
	XYZ_AXIS_ORDER, YZX_AXIS_ORDER, ZXY_AXIS_ORDER
}
