package com.miremex.objectmodel.elements.references;

import com.miremex.objectmodel.elements.OMAbstractModelElement;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A reference to an element by name; resolved when the element was found.
 */
@Getter
@AllArgsConstructor
public class OMReference<T extends OMAbstractModelElement> {
	private final String elementName;
	private final T element;

	public OMReference(T element) {
		this(element.getName(), element);
	}

	public boolean isResolved() {
		return element != null;
	}
}
