package com.miremex.objectmodel.elements.graphical.variables;

/**
 * STATIC parameters hold a value, DYNAMIC ones are evaluated on each use, ACTION ones are code.
 */
public enum ModificatorEnum {
	STATIC, DYNAMIC, ACTION
}
