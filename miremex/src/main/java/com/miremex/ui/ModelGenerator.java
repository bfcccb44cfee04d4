/*
 * Builds the model class: the common head, then one nested enum per dimension, whose constants are
 * that dimension's items.
 */
package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.dimension.OMDimension;

/**
 * Writes the model class, with one enum of items per dimension.
 */
public class ModelGenerator extends ElementGenerator {

	public String generate(OMModel element, List<ICodePlace> markups, IModelGenerationContext context) {
		StringBuilder code = writeHead(element, "public class " + element.getName() + " {", markups);
		for (OMDimension d : element.getDimensions()) {
			// Each enum's first line is marked under the dimension, not the model, so that place
			// leads back to the dimension; a dimension with no items gives an empty enum.
			writeMember(code, d, "\tpublic enum " + d.getName() + " {\n\t\t" + String.join(", ", d.getItems()) + "\n\t}\n\n", markups);
		}
		return code.append("}\n").toString();
	}
}
