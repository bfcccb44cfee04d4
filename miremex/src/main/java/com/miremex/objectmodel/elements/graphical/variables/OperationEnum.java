/*
 * How a hide condition compares its parameter with its value.
 */
package com.miremex.objectmodel.elements.graphical.variables;

public enum OperationEnum {
	EQUALS, NOT_EQUALS
}
