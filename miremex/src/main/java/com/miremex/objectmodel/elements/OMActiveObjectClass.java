/*
 * Holds an agent class as data for code generation. Its member lists are created with the object
 * and never replaced, so elements are added to them in place through OMAbstractModelElement.add,
 * which also makes the agent their parent.
 */
package com.miremex.objectmodel.elements;

import java.util.ArrayList;
import java.util.List;

import com.miremex.codegen.IGeneratable;
import com.miremex.objectmodel.elements.graphical.OMEmbeddedObject;
import com.miremex.objectmodel.elements.graphical.OMFunction;
import com.miremex.objectmodel.elements.graphical.ports.OMPort;
import com.miremex.objectmodel.elements.graphical.shapes.OMSkyboxProperties;
import com.miremex.objectmodel.elements.graphical.variables.OMParameter;
import com.miremex.objectmodel.elements.references.OMReference;

import lombok.Getter;
import lombok.Setter;

/**
 * An agent class.
 */
@Getter
@Setter
public class OMActiveObjectClass extends OMAbstractContainerElement implements IGeneratable {
	private String engineVersion = "6";
	private String description;
	/**
	 * Null until set.
	 */
	private OMReference<OMActiveObjectClass> extendsReference;
	/**
	 * Each agent starts with a skybox settings object of its own, so this is not null unless set
	 * so.
	 */
	private OMSkyboxProperties skyboxProperties = new OMSkyboxProperties();
	private final List<OMParameter> parameters = new ArrayList<>();
	private final List<OMFunction> functions = new ArrayList<>();
	private final List<OMEmbeddedObject> embeddedObjects = new ArrayList<>();
	private final List<OMPort> ports = new ArrayList<>();
}
