package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.options.OMOptionsList;

public class OptionsListGenerator extends ElementGenerator {

	public String generate(OMOptionsList element, List<ICodePlace> markups, IModelGenerationContext context) {
		throw new UnsupportedOperationException();
	}
}
