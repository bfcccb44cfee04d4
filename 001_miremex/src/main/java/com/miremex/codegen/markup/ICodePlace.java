package com.miremex.codegen.markup;

import com.miremex.objectmodel.elements.OMAbstractModelElement;

/**
 * Where an element's code stands in a generated source: its line, counted from 1.
 */
public interface ICodePlace {

	OMAbstractModelElement getElement();

	int getLine();
}
