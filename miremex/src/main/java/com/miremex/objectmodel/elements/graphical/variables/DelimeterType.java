package com.miremex.objectmodel.elements.graphical.variables;

/**
 * What a parameter's editor shows before it: nothing, a line, or the start of a named section.
 */
public enum DelimeterType {
	NONE, LINE, SEPARATE_SECTION
}
