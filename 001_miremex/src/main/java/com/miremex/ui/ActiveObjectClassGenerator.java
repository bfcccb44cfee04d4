package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.OMActiveObjectClass;

public class ActiveObjectClassGenerator extends ElementGenerator {

	public String generate(OMActiveObjectClass element, List<ICodePlace> markups, IModelGenerationContext context) {
		throw new UnsupportedOperationException();
	}
}
