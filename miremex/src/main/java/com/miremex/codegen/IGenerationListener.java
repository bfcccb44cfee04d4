package com.miremex.codegen;

import com.miremex.codegen.markup.JavaResource;

/**
 * Hears about each Java resource before and after it is written.
 */
public interface IGenerationListener {

	void beforeGenerate(JavaResource resource, GenerationMode mode);

	void afterGenerate(JavaResource resource, GenerationMode mode);
}
