// Stand-in for the CAD-to-SVG writer of the modelling IDE.
package com.miremex.dxf;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

public class SVGGenerator {

	/** What was written: the layers, their bounds and the inversion. */
	public interface Descriptor {
		void serialize(File file);
	}

	/** The descriptor as text lines. */
	private record Written(String[] layerNames, Rectangle2D bounds, boolean inverted) implements Descriptor {
		@Override
		@SneakyThrows
		public void serialize(File file) {
			Files.writeString(file.toPath(), String.format(Locale.ROOT, "layers=%s%nbounds=%s %s %s %s%ninverted=%s%n", String.join(",", layerNames),
					bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(), inverted));
		}
	}

	/**
	 * Writes one SVG per layer, to the file that the function names for it (creating its folder),
	 * all in the box of the layers' lines, y upwards; without a renderer the SVGs are empty.
	 */
	@SneakyThrows
	public Descriptor generate(CADRenderer renderer, String[] layerNames, boolean inverted, Function<String, Path> fileNameFunction) {
		List<Renderer.Line> lines = renderer instanceof Renderer r ? r.lines(List.of(layerNames)) : List.of();
		Rectangle2D b = Renderer.bounds(lines);
		for (String layer : layerNames) {
			Path file = fileNameFunction.apply(layer);
			Files.createDirectories(file.toAbsolutePath().getParent());
			Files.writeString(file, String.format(Locale.ROOT, "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"%s %s %s %s\">%n%s</svg>%n",
					b.getX(), -b.getMaxY(), b.getWidth(), b.getHeight(),
					lines.stream().filter(l -> l.layer().equals(layer)).map(l -> String.format(Locale.ROOT,
							"<line x1=\"%s\" y1=\"%s\" x2=\"%s\" y2=\"%s\" stroke=\"%s\"/>%n", l.line().x1, -l.line().y1, l.line().x2, -l.line().y2,
							inverted ? "white" : "black")).collect(Collectors.joining())));
		}
		return new Written(layerNames, b, inverted);
	}
}
