package com.miremex.objectmodel.elements.cloud;

import com.miremex.codegen.IGeneratable;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMActiveObjectClass;

import lombok.Getter;
import lombok.Setter;

/**
 * How the model runs in the cloud: the agent class it starts.
 */
@Getter
@Setter
public class OMRunConfiguration extends OMAbstractModelElement implements IGeneratable {
	private OMActiveObjectClass activeObjectClass;
}
