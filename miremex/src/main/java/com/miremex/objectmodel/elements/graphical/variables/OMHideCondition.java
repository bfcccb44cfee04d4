package com.miremex.objectmodel.elements.graphical.variables;

import com.miremex.objectmodel.elements.OMCodeValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Hides a parameter's editor unless another parameter compares to a value.
 */
@Getter
@AllArgsConstructor
public class OMHideCondition {
	private final OMParameter parameter;
	private final OperationEnum operation;
	private final OMCodeValue value;
}
