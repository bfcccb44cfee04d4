// Stand-in for the CAD renderer interface of the modelling IDE.
package com.miremex.dxf;

import java.awt.Graphics2D;
import java.util.List;

public interface CADRenderer {

	boolean isValid();

	long getElementNumber(List<String> layers);

	void render(Graphics2D g, int width, int height, List<String> layers, boolean inverted, List<Integer> colors);
}
