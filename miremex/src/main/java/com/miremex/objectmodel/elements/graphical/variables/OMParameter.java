/*
 * A parameter element whose modificator decides how the generator writes it. New parameters are
 * STATIC doubles with a fresh editor and no default value.
 */
package com.miremex.objectmodel.elements.graphical.variables;

import java.util.ArrayList;
import java.util.List;

import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMCodeValue;
import com.miremex.objectmodel.elements.OMMethodArgument;

import lombok.Getter;
import lombok.Setter;

/**
 * A parameter of an agent class.
 */
@Getter
@Setter
public class OMParameter extends OMAbstractModelElement {
	private String type = "double";
	private ModificatorEnum modificator = ModificatorEnum.STATIC;
	private OMCodeValue defaultValue;
	private boolean excludeFromBuild;
	private String description;
	private OMParameterEditor paramEditor = new OMParameterEditor();
	/**
	 * Used as the generated method's arguments when the modificator is ACTION.
	 */
	private final List<OMMethodArgument> arguments = new ArrayList<>();
}
