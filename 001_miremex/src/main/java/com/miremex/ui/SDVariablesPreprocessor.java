package com.miremex.ui;

import com.miremex.objectmodel.elements.OMActiveObjectClass;

/**
 * Orders an agent's system-dynamics variables.
 */
public class SDVariablesPreprocessor {

	public PreprocessedSDVariables preprocess(OMActiveObjectClass aoc) {
		throw new UnsupportedOperationException();
	}
}
