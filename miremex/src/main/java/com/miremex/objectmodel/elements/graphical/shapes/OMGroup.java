/*
 * A group element whose shape list is filled in place and which deep presentation walks descend
 * into.
 */
package com.miremex.objectmodel.elements.graphical.shapes;

import java.util.ArrayList;
import java.util.List;

import com.miremex.objectmodel.elements.OMAbstractModelElement;

import lombok.Getter;

/**
 * A group of shapes.
 */
@Getter
public class OMGroup extends OMAbstractModelElement {
	private final List<OMAbstractModelElement> shapes = new ArrayList<>();
}
