package com.miremex.objectmodel.elements;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A value written as Java code.
 */
@Getter
@AllArgsConstructor
public class OMCodeValue {
	private final String code;
}
