// Stand-in for the CAD (DXF) renderer registry of the modelling IDE.
package com.miremex.dxf;

import java.io.File;

public class RendererRegistry {

	/** A renderer of the DXF file, or null when there is no such file. */
	public static Renderer getRendererForFile(String fileName) {
		return new File(fileName).exists() ? new Renderer(fileName) : null;
	}
}
