// Stand-in for the CAD file writer of the modelling IDE.
package com.miremex.dxf;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CADGenerator {

	/**
	 * Writes the layers' lines as DXF text, the inversion in a comment (group 999) first, and
	 * closes the stream.
	 */
	public static void generateCAD(Renderer renderer, String[] layers, OutputStream out, boolean notInverted) throws Exception {
		try (PrintStream p = new PrintStream(out, false, StandardCharsets.UTF_8)) {
			p.printf("999%ninverted=%s%n0%nSECTION%n2%nENTITIES%n", !notInverted);
			for (Renderer.Line l : renderer.lines(Arrays.asList(layers))) {
				p.printf("0%nLINE%n8%n%s%n10%n%s%n20%n%s%n11%n%s%n21%n%s%n", l.layer(), l.line().x1, l.line().y1, l.line().x2, l.line().y2);
			}
			p.printf("0%nENDSEC%n0%nEOF%n");
		}
	}
}
