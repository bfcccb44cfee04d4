/*
 * Resource groups; the model utilities stream a model's resources by group.
 */
package com.miremex.objectmodel.elements.resources;

public enum ResourceGroupType {
	IMAGE, OBJECT_3D, CAD, GIS, OTHER
}
