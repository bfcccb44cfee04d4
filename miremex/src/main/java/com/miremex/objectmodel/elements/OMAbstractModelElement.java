package com.miremex.objectmodel.elements;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An element of a model. Each element knows its parent, so its model is found by walking up.
 */
@Getter
@Setter
public abstract class OMAbstractModelElement {
	private String name;
	private OMAbstractModelElement parent;
	private boolean ignored;

	/**
	 * Returns the element as the type the caller expects, so that setters chain on subclasses.
	 */
	@SuppressWarnings("unchecked")
	public <T extends OMAbstractModelElement> T setName(String name) {
		this.name = name;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public <T extends OMAbstractModelElement> T setIgnored(boolean ignored) {
		this.ignored = ignored;
		return (T) this;
	}

	public OMModel getModel() {
		return parent == null ? null : parent.getModel();
	}

	/**
	 * Adds a child to one of this element's lists and makes this element its parent.
	 */
	public <T extends OMAbstractModelElement> T add(List<? super T> list, T child) {
		child.setParent(this);
		list.add(child);
		return child;
	}
}
