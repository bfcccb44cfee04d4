// Stand-in for the 3D renderer of the modelling IDE (a renderer is not rebuilt here).
package com.miremex.graphics3d;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

import com.miremex.objectmodel.elements.geometry.OMRectangle;

/**
 * Reads the vertices of a Wavefront .obj file ("v x y z"), grouped by the "o"/"g" lines before
 * them, and draws them as points.
 */
public class Renderer {

	/** The side of every image, in pixels. */
	private static final int SIZE = 64;
	private static final Pattern COLOR = Pattern.compile("#([0-9a-fA-F]{6})");

	/** A rendered image. */
	public interface RenderedImage {
		ImageData getImageData();
	}

	private final Map<String, List<float[]>> verticesByGroup = new LinkedHashMap<>();
	private final String animationPose;
	private boolean valid;

	Renderer(String fileName, String animationPose) {
		this.animationPose = animationPose;
		try {
			String group = "";
			for (String line : Files.readAllLines(Path.of(fileName))) {
				String[] t = line.trim().split("\\s+");
				if (t[0].equals("o") || t[0].equals("g")) {
					group = line.trim().substring(1).trim();
				} else if (t[0].equals("v")) {
					float[] v = { Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3]) };
					verticesByGroup.computeIfAbsent(group, g -> new ArrayList<>()).add(v);
				}
			}
			valid = !verticesByGroup.isEmpty();
		} catch (Exception e) {
			valid = false;
		}
	}

	public boolean isValid() {
		return valid;
	}

	/** The vertices of the pose's group, all of them for none. */
	private List<float[]> vertices(String pose) {
		return pose == null ? verticesByGroup.values().stream().flatMap(List::stream).toList() : verticesByGroup.getOrDefault(pose, List.of());
	}

	/**
	 * The box of the vertices in the first two axes of the order (its index in XYZ, YZX, ZXY),
	 * times the zoom.
	 */
	private static OMRectangle bounds(List<float[]> vertices, int axisOrder, float zoom) {
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (float[] v : vertices) {
			minX = Math.min(minX, v[axisOrder % 3]);
			maxX = Math.max(maxX, v[axisOrder % 3]);
			minY = Math.min(minY, v[(axisOrder + 1) % 3]);
			maxY = Math.max(maxY, v[(axisOrder + 1) % 3]);
		}
		return vertices.isEmpty() ? new OMRectangle(0, 0, 0, 0) : new OMRectangle(minX * zoom, minY * zoom, (maxX - minX) * zoom, (maxY - minY) * zoom);
	}

	public OMRectangle getScaledBounds(int axisOrder, float zoom) {
		return bounds(vertices(animationPose), axisOrder, zoom);
	}

	public RenderedImage getImage(int axisOrder, float zoom, String colorMapping) {
		return getImage(axisOrder, zoom, colorMapping, animationPose);
	}

	/**
	 * The vertices as points fitted into the image, in the first colour of the mapping ("material=#rrggbb;..."),
	 * grey for none.
	 */
	public RenderedImage getImage(int axisOrder, float zoom, String colorMapping, String animationPose) {
		Matcher m = COLOR.matcher(colorMapping);
		int color = m.find() ? Integer.parseInt(m.group(1), 16) : 0x808080;
		ImageData data = new ImageData(SIZE, SIZE, 24, new PaletteData(0xff0000, 0xff00, 0xff));
		List<float[]> vertices = vertices(animationPose);
		OMRectangle b = bounds(vertices, axisOrder, 1);
		for (float[] v : vertices) {
			int x = (int) ((v[axisOrder % 3] - b.getX()) / Math.max(b.getWidth(), 1e-9) * (SIZE - 1));
			int y = (int) ((v[(axisOrder + 1) % 3] - b.getY()) / Math.max(b.getHeight(), 1e-9) * (SIZE - 1));
			data.setPixel(x, SIZE - 1 - y, color);
		}
		return () -> data;
	}
}
