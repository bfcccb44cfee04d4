package com.miremex.objectmodel.elements.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMLibrary;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.references.OMReference;

/**
 * The model's resolved dependencies.
 */
public class DependenciesUtils {

	public static List<OMLibrary> getDependentLibraries(OMModel model) {
		return resolved(model).stream().filter(e -> e instanceof OMLibrary).map(e -> (OMLibrary) e).collect(Collectors.toList());
	}

	/**
	 * The models this model depends on, directly or through another model, each once; with the
	 * flag the model itself comes first.
	 */
	public static List<OMModel> getDependentModels(OMModel model, boolean includeSelf) {
		Set<OMModel> models = new LinkedHashSet<>();
		collectModels(model, models);
		List<OMModel> result = new ArrayList<>(models);
		if (!includeSelf) {
			result.remove(model);
		}
		return result;
	}

	/**
	 * The models whose class-path entries the model's class path takes in.
	 */
	public static List<OMModel> getDependentModules(OMModel model, boolean includeSelf) {
		return getDependentModels(model, includeSelf);
	}

	private static void collectModels(OMModel model, Set<OMModel> models) {
		if (models.add(model)) {
			resolved(model).stream().filter(e -> e instanceof OMModel).forEach(m -> collectModels((OMModel) m, models));
		}
	}

	private static List<OMAbstractModelElement> resolved(OMModel model) {
		return model.getDependencies().stream().filter(OMReference::isResolved).map(OMReference::getElement).collect(Collectors.toList());
	}
}
