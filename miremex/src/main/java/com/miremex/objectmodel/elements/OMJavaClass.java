package com.miremex.objectmodel.elements;

import com.miremex.codegen.IGeneratable;

import lombok.Getter;
import lombok.Setter;

/**
 * A Java class written in the model; its code is the class as the user wrote it.
 */
@Getter
@Setter
public class OMJavaClass extends OMAbstractModelElement implements IGeneratable {
	private String code = "";
}
