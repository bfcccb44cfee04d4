package com.miremex.objectmodel.elements.graphical.variables;

import com.miremex.objectmodel.elements.OMCodeValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A named value offered for a parameter.
 */
@Getter
@AllArgsConstructor
public class OMPredefParamValue {
	private final String name;
	private final OMCodeValue value;
}
