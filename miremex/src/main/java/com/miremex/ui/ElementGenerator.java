package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.GenerationMode;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMModel;

/**
 * Writes the Java source of one kind of model element.
 */
public abstract class ElementGenerator {
	protected GenerationMode generationMode;

	public void setGenerationMode(GenerationMode generationMode) {
		this.generationMode = generationMode;
	}

	/**
	 * The head every source starts with: the model's package, the imports and the class line,
	 * which is marked as the element's place.
	 */
	protected StringBuilder writeHead(OMAbstractModelElement element, String classLine, List<ICodePlace> markups) {
		OMModel model = element.getModel();
		StringBuilder code = new StringBuilder("package ").append(model.getJavaPackageName()).append(";\n\n")
				.append(ImportsCollector.INSTANCE.collectImports(model, element)).append('\n');
		return writeMember(code, element, classLine + "\n", markups);
	}

	/**
	 * Appends a member and marks the line it starts on as the element's place.
	 */
	protected StringBuilder writeMember(StringBuilder code, OMAbstractModelElement element, String member, List<ICodePlace> markups) {
		markups.add(ICodePlace.of(element, (int) code.chars().filter(c -> c == '\n').count() + 1));
		return code.append(member);
	}
}
