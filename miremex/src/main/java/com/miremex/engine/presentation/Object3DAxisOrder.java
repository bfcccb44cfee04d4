/*
 * The three orders in which a 3D object's axes may be taken.
 */
package com.miremex.engine.presentation;

public enum Object3DAxisOrder {
	OBJECT_3D_XYZ_AXIS_ORDER, OBJECT_3D_YZX_AXIS_ORDER, OBJECT_3D_ZXY_AXIS_ORDER
}
