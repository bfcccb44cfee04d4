/*
 * A method argument: its Java type and name, both fixed.
 */
package com.miremex.objectmodel.elements;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class OMMethodArgument {
	private final String type;
	private final String name;
}
