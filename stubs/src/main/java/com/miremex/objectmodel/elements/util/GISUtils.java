// Stand-in for the GIS shape renderer of the modelling IDE.
package com.miremex.objectmodel.elements.util;

import com.miremex.objectmodel.elements.graphical.shapes.GISMap;

public class GISUtils {

	public static void createGISMapShapeFilesSVG(GISMap map) {
		throw new UnsupportedOperationException();
	}
}
