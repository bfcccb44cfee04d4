// Stand-in for the CAD (DXF) renderer registry of the modelling IDE.
package com.miremex.dxf;

public class RendererRegistry {

	public static Renderer getRendererForFile(String fileName) {
		throw new UnsupportedOperationException();
	}
}
