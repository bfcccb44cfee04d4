/*
 * A model element that holds a function's access, modifier code, return type, arguments and body
 * code. Its defaults give a public void function with an empty body.
 */
package com.miremex.objectmodel.elements.graphical;

import java.util.ArrayList;
import java.util.List;

import com.miremex.objectmodel.elements.AccessTypeEnum;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMMethodArgument;

import lombok.Getter;
import lombok.Setter;

/**
 * A function of an agent class: its signature and body code.
 */
@Getter
@Setter
public class OMFunction extends OMAbstractModelElement {
	private boolean excludeFromBuild;
	private AccessTypeEnum access = AccessTypeEnum.publicAccess;
	private String customModifierCode = "";
	private String returnType = "void";
	/**
	 * The list is final and is filled in place; its order is the order of the arguments in the
	 * generated signature.
	 */
	private final List<OMMethodArgument> arguments = new ArrayList<>();
	private String description;
	private String code = "";
}
