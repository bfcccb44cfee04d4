// Stand-in for the GIS shape renderer of the modelling IDE.
package com.miremex.objectmodel.elements.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import com.miremex.objectmodel.elements.graphical.shapes.GISMap;
import com.miremex.objectmodel.elements.resources.OMResource;

import lombok.SneakyThrows;

public class GISUtils {

	private static final int POLYLINE = 3;
	private static final int POLYGON = 5;

	/**
	 * Writes an SVG of each of the map's ESRI shape files, named after it, into the model's
	 * preprocessed GIS folder.
	 */
	@SneakyThrows
	public static void createGISMapShapeFilesSVG(GISMap map) {
		Path folder = Files.createDirectories(Path.of(map.getModel().getModelFolder(), "al_internal/al_preprocessed_resources", "gis"));
		for (OMResource shapeFile : map.getShapeFiles()) {
			Path shp = shapeFile.getAbsolutePath();
			String svgName = shp.getFileName().toString().replaceFirst("(?i)\\.shp$", "") + ".svg";
			Files.writeString(folder.resolve(svgName), toSVG(Files.readAllBytes(shp)), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The polyline and polygon records of a shape file as SVG paths in the file's bounding box,
	 * north up; records of other shape types are left out.
	 */
	private static String toSVG(byte[] shp) {
		ByteBuffer b = ByteBuffer.wrap(shp).order(ByteOrder.LITTLE_ENDIAN);
		double minX = b.getDouble(36), minY = b.getDouble(44), maxX = b.getDouble(52), maxY = b.getDouble(60);
		StringBuilder svg = new StringBuilder(String.format(Locale.ROOT,
				"<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"%s %s %s %s\">%n", minX, -maxY, maxX - minX, maxY - minY));
		// Each record: number and content length in 16-bit words (big-endian), then the content.
		for (int record = 100; record + 8 <= shp.length; record += 8 + 2 * b.order(ByteOrder.BIG_ENDIAN).getInt(record + 4)) {
			b.order(ByteOrder.LITTLE_ENDIAN);
			int content = record + 8;
			int type = b.getInt(content);
			if (type != POLYLINE && type != POLYGON) {
				continue;
			}
			// Content: type, box (4 doubles), part count, point count, part starts, points (x, y).
			int parts = b.getInt(content + 36), points = b.getInt(content + 40);
			int firstPoint = content + 44 + 4 * parts;
			StringBuilder d = new StringBuilder();
			for (int part = 0; part < parts; part++) {
				int start = b.getInt(content + 44 + 4 * part);
				int end = part + 1 < parts ? b.getInt(content + 48 + 4 * part) : points;
				for (int i = start; i < end; i++) {
					d.append(String.format(Locale.ROOT, i == start ? " M%s,%s" : " L%s,%s", b.getDouble(firstPoint + 16 * i), -b.getDouble(firstPoint + 16 * i + 8)));
				}
				d.append(type == POLYGON ? " Z" : "");
			}
			svg.append(String.format("<path d=\"%s\" fill=\"%s\" stroke=\"black\" vector-effect=\"non-scaling-stroke\"/>%n", d.toString().trim(),
					type == POLYGON ? "#d8e8d0" : "none"));
		}
		return svg.append("</svg>\n").toString();
	}
}
