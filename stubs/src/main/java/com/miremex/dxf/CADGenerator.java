// Stand-in for the CAD file writer of the modelling IDE.
package com.miremex.dxf;

import java.io.OutputStream;

public class CADGenerator {

	public static void generateCAD(Renderer renderer, String[] layers, OutputStream out, boolean notInverted) throws Exception {
		throw new UnsupportedOperationException();
	}
}
