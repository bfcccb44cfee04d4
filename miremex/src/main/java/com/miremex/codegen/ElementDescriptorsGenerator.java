package com.miremex.codegen;

import java.util.HashMap;

import com.miremex.objectmodel.elements.OMAbstractContainerElement;

/**
 * Describes a container's child elements for the generated model.
 */
public class ElementDescriptorsGenerator {

	/**
	 * The name of each element in the container's presentation, mapped to its kind.
	 */
	public static HashMap<String, String> generateElementDescriptors(OMAbstractContainerElement container) {
		HashMap<String, String> descriptors = new HashMap<>();
		container.getPresentation().forEach(e -> descriptors.put(e.getName(), e.getClass().getSimpleName()));
		return descriptors;
	}
}
