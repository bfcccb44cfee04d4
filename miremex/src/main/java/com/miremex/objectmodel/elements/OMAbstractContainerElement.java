package com.miremex.objectmodel.elements;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An element that gets a Java class of its own and holds a presentation of shapes.
 */
@Getter
@Setter
public abstract class OMAbstractContainerElement extends OMAbstractModelElement {
	private String importText = "";
	private final List<OMAbstractModelElement> presentation = new ArrayList<>();
}
