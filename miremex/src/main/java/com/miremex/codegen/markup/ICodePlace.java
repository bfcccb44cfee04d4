package com.miremex.codegen.markup;

import com.miremex.objectmodel.elements.OMAbstractModelElement;

/**
 * Where an element's code stands in a generated source: its line, counted from 1.
 */
public interface ICodePlace {

	OMAbstractModelElement getElement();

	int getLine();

	static ICodePlace of(OMAbstractModelElement element, int line) {
		return new CodePlace(element, line);
	}
}

/**
 * A code place as a plain value.
 */
record CodePlace(OMAbstractModelElement getElement, int getLine) implements ICodePlace {
}
