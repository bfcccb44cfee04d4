/*
 * A tree of hide conditions, built by adding to its two final lists and read back as one flat
 * list.
 */
package com.miremex.objectmodel.elements.graphical.variables;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Hide conditions, with nested groups of them.
 */
@Getter
public class OMHideConditionsTree {
	private final List<OMHideCondition> conditions = new ArrayList<>();
	private final List<OMHideConditionsTree> children = new ArrayList<>();

	/**
	 * Depth first: this node's own conditions come first, then each child's, with children in list
	 * order.
	 */
	public List<OMHideCondition> getFlattened() {
		List<OMHideCondition> all = new ArrayList<>(conditions);
		children.forEach(c -> all.addAll(c.getFlattened()));
		return all;
	}
}
