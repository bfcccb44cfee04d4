/*
 * Writes an options list as an enum named after it, with the options as its constants on one line.
 */
package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.options.OMOptionsList;

/**
 * Writes an options list as an enum of its options.
 */
public class OptionsListGenerator extends ElementGenerator {

	public String generate(OMOptionsList element, List<ICodePlace> markups, IModelGenerationContext context) {
		// The options line gets no markup, so only the enum line maps back to the list. An empty
		// list leaves an empty enum body.
		return writeHead(element, "public enum " + element.getName() + " {", markups)
				.append('\t').append(String.join(", ", element.getOptions())).append("\n}\n").toString();
	}
}
