package com.miremex.codegen;

import java.util.HashMap;

import com.miremex.objectmodel.elements.OMAbstractContainerElement;

/**
 * Describes a container's child elements for the generated model.
 */
public class ElementDescriptorsGenerator {

	public static HashMap<String, String> generateElementDescriptors(OMAbstractContainerElement container) {
		return new HashMap<>();
	}
}
