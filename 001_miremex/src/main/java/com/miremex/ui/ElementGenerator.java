package com.miremex.ui;

import com.miremex.codegen.GenerationMode;

/**
 * Writes the Java source of one kind of model element.
 */
public abstract class ElementGenerator {
	protected GenerationMode generationMode;

	public void setGenerationMode(GenerationMode generationMode) {
		this.generationMode = generationMode;
	}
}
