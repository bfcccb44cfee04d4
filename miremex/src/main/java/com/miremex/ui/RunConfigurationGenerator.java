/*
 * Writes a run configuration as a class extending the engine's RunConfiguration, generic in its
 * agent class and with createRoot when it has one.
 */
package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.cloud.OMRunConfiguration;

public class RunConfigurationGenerator extends ExperimentGenerator {

	public String generate(OMRunConfiguration element, List<ICodePlace> markups, IModelGenerationContext context) {
		return generateClass(element, element.getActiveObjectClass(), "RunConfiguration", markups);
	}
}
