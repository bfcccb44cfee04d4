/*
 * A rectangle whose four values are set once through the all-fields constructor and then only
 * read.
 */
package com.miremex.objectmodel.elements.geometry;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class OMRectangle {
	private final double x;
	private final double y;
	private final double width;
	private final double height;
}
