package com.miremex.objectmodel.elements.dimension;

import java.util.ArrayList;
import java.util.List;

import com.miremex.codegen.IGeneratable;
import com.miremex.objectmodel.elements.OMAbstractModelElement;

import lombok.Getter;

/**
 * A dimension of the model and its items.
 */
@Getter
public class OMDimension extends OMAbstractModelElement implements IGeneratable {
	private final List<String> items = new ArrayList<>();
}
