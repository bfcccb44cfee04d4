package com.miremex.ui;

/**
 * An agent's system-dynamics variables in the order they are evaluated.
 */
public class PreprocessedSDVariables {

	public static PreprocessedSDVariables empty() {
		return new PreprocessedSDVariables();
	}
}
