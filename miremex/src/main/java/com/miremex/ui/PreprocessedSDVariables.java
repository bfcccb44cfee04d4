package com.miremex.ui;

import java.util.List;

import com.miremex.objectmodel.elements.graphical.variables.OMParameter;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An agent's system-dynamics variables in the order they are evaluated.
 */
@Getter
@AllArgsConstructor
public class PreprocessedSDVariables {
	private final List<OMParameter> variables;

	public static PreprocessedSDVariables empty() {
		return new PreprocessedSDVariables(List.of());
	}
}
