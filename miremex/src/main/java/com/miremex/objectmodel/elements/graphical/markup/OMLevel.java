/*
 * A level element whose shape list is filled in place, and which deep presentation walks in the
 * model utilities descend through.
 */
package com.miremex.objectmodel.elements.graphical.markup;

import java.util.ArrayList;
import java.util.List;

import com.miremex.objectmodel.elements.OMAbstractModelElement;

import lombok.Getter;

/**
 * A level of a presentation, holding shapes.
 */
@Getter
public class OMLevel extends OMAbstractModelElement {
	private final List<OMAbstractModelElement> shapes = new ArrayList<>();
}
