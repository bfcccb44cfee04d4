package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.database.OMMireMexDatabase;

public class DatabaseGenerator extends ElementGenerator {

	public String generate(OMMireMexDatabase element, List<ICodePlace> markups, IModelGenerationContext context) {
		throw new UnsupportedOperationException();
	}
}
