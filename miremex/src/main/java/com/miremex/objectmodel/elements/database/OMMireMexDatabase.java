/*
 * A generatable model element for a model's database settings, whose only setting of its own is
 * the logging flag.
 */
package com.miremex.objectmodel.elements.database;

import com.miremex.codegen.IGeneratable;
import com.miremex.objectmodel.elements.OMAbstractModelElement;

import lombok.Getter;
import lombok.Setter;

/**
 * The model's database.
 */
@Getter
@Setter
public class OMMireMexDatabase extends OMAbstractModelElement implements IGeneratable {
	private boolean logging;
}
