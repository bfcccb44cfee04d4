package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.OMJavaClass;

/**
 * Writes a Java class of the model: its code as the user wrote it, after the common head.
 */
public class JavaClassGenerator extends ElementGenerator {

	public String generate(OMJavaClass element, List<ICodePlace> markups, IModelGenerationContext context) {
		return writeHead(element, element.getCode().strip(), markups).toString();
	}
}
