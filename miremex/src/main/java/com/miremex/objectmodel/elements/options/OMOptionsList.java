/*
 * A generatable element that holds named options as strings in a final list, which callers fill in
 * place.
 */
package com.miremex.objectmodel.elements.options;

import java.util.ArrayList;
import java.util.List;

import com.miremex.codegen.IGeneratable;
import com.miremex.objectmodel.elements.OMAbstractModelElement;

import lombok.Getter;

/**
 * A list of named options.
 */
@Getter
public class OMOptionsList extends OMAbstractModelElement implements IGeneratable {
	private final List<String> options = new ArrayList<>();
}
