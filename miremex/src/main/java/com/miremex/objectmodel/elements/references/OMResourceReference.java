/*
 * A reference limited to resources and built only from a name and a resource.
 */
package com.miremex.objectmodel.elements.references;

import com.miremex.objectmodel.elements.resources.OMResource;

public class OMResourceReference extends OMReference<OMResource> {

	public OMResourceReference(String elementName, OMResource element) {
		super(elementName, element);
	}
}
