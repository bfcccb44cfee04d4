/*
 * Gives each generator's differently typed generate method one common shape, so a method reference
 * can dispatch to it.
 */
package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;

/**
 * Runs a generator on an element.
 */
@FunctionalInterface
public interface GeneratorInvoker<E, G> {

	String generate(G generator, E element, List<ICodePlace> markups, IModelGenerationContext context);
}
