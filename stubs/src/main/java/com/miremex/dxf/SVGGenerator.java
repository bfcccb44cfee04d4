// Stand-in for the CAD-to-SVG writer of the modelling IDE.
package com.miremex.dxf;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Function;

public class SVGGenerator {

	/** What was written: the layers, their bounds and the inversion. */
	public interface Descriptor {
		void serialize(File file);
	}

	public Descriptor generate(CADRenderer renderer, String[] layerNames, boolean inverted, Function<String, Path> fileNameFunction) {
		throw new UnsupportedOperationException();
	}
}
