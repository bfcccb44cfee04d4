package com.miremex.objectmodel.elements;

import lombok.Getter;
import lombok.Setter;

/**
 * A library that a model depends on: a jar file.
 */
@Getter
@Setter
public class OMLibrary extends OMAbstractModelElement {
	private String libraryFileName;
}
