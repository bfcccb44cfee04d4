package com.miremex.codegen;

/**
 * Development mode generates quickly for editing; build mode generates everything a run needs.
 */
public enum GenerationMode {
	MODE_DEVELOPMENT, MODE_BUILD
}
