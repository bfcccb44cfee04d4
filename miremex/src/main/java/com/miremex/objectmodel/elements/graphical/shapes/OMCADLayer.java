package com.miremex.objectmodel.elements.graphical.shapes;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A layer of a CAD drawing, shown or not, in its colour.
 */
@Getter
@AllArgsConstructor
public class OMCADLayer {
	private final String name;
	private final boolean visible;
	private final Integer color;
}
