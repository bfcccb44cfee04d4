package com.miremex.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.graphical.variables.ModificatorEnum;
import com.miremex.objectmodel.elements.graphical.variables.OMParameter;
import com.miremex.objectmodel.elements.util.ModelUtilities;

/**
 * Orders an agent's system-dynamics variables.
 */
public class SDVariablesPreprocessor {

	/**
	 * The agent's DYNAMIC parameters, each after those its default value names. When only
	 * variables waiting for one another are left (a cycle), the first declared goes next.
	 */
	public PreprocessedSDVariables preprocess(OMActiveObjectClass aoc) {
		List<OMParameter> left = aoc.getParameters().stream()
				.filter(p -> p.getModificator() == ModificatorEnum.DYNAMIC)
				.collect(Collectors.toCollection(ArrayList::new));
		List<OMParameter> ordered = new ArrayList<>();
		while (!left.isEmpty()) {
			OMParameter next = left.stream()
					.filter(p -> left.stream().noneMatch(q -> q != p && names(p, q)))
					.findFirst().orElse(left.get(0));
			ordered.add(next);
			left.remove(next);
		}
		return new PreprocessedSDVariables(ordered);
	}

	private static boolean names(OMParameter p, OMParameter q) {
		return !ModelUtilities.isEmpty(p.getDefaultValue())
				&& Pattern.compile("\\b" + Pattern.quote(q.getName()) + "\\b").matcher(p.getDefaultValue().getCode()).find();
	}
}
