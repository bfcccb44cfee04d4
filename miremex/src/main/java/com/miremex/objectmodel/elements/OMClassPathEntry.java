package com.miremex.objectmodel.elements;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A class-path entry of a model: a jar file or a folder.
 */
@Getter
@AllArgsConstructor
public class OMClassPathEntry {
	private final String fileName;
	private final boolean folder;
}
