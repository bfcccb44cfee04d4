// Stand-in for the CAD (DXF) renderer of the modelling IDE.
package com.miremex.dxf;

import java.awt.Graphics2D;
import java.util.List;

public class Renderer implements CADRenderer {

	public boolean isValid() {
		throw new UnsupportedOperationException();
	}

	public long getElementNumber(List<String> layers) {
		throw new UnsupportedOperationException();
	}

	public void render(Graphics2D g, int width, int height, List<String> layers, boolean inverted, List<Integer> colors) {
		throw new UnsupportedOperationException();
	}
}
