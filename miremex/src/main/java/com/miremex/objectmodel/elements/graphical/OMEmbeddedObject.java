/*
 * A model element embedding one agent class through a by-name reference, which may stay
 * unresolved.
 */
package com.miremex.objectmodel.elements.graphical;

import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.references.OMReference;

import lombok.Getter;
import lombok.Setter;

/**
 * An agent embedded in another agent class.
 */
@Getter
@Setter
public class OMEmbeddedObject extends OMAbstractModelElement {
	private OMReference<OMActiveObjectClass> aocReference;
	private boolean excludeFromBuild;
	/**
	 * Starts empty rather than null.
	 */
	private String customModifierCode = "";
	private String description;
}
