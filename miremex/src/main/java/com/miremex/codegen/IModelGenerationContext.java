/*
 * Lets a generator ask the manager running it for 3D object bounds, 3D visibility, an agent
 * class's preprocessed SD variables, the numeric mode and the top-level class.
 */
package com.miremex.codegen;

import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.graphical.shapes.OMObject3D;
import com.miremex.ui.PreprocessedObject3D;
import com.miremex.ui.PreprocessedSDVariables;

/**
 * What a generator may ask of the manager that runs it.
 */
public interface IModelGenerationContext {

	PreprocessedObject3D getPreprocessedObject3D(OMObject3D object3D);

	boolean isVisible3DObject(OMObject3D object3D);

	/**
	 * The manager's implementation returns null for any class other than the one it is generating.
	 */
	PreprocessedSDVariables getPreprocessedSDVariables(OMActiveObjectClass clazz);

	long getMode();

	OMActiveObjectClass getTopLevelActiveObjectClass();
}
