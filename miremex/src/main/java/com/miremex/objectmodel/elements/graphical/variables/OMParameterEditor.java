package com.miremex.objectmodel.elements.graphical.variables;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * How a parameter is shown in the properties of an agent.
 */
@Getter
@Setter
public class OMParameterEditor {
	private String label;
	private DelimeterType delimeterType = DelimeterType.NONE;
	private String startSectionWithName;
	private final OMHideConditionsTree hideConditionsTree = new OMHideConditionsTree();
	private final List<OMPredefParamValue> predefParamValues = new ArrayList<>();
}
