// Stand-in for the CAD (DXF) renderer of the modelling IDE.
package com.miremex.dxf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the LINE entities of a DXF file: group code 8 names the layer, 10/20 and 11/21 give the
 * ends. The one DXF reader of the CAD stand-ins.
 */
public class Renderer implements CADRenderer {

	/** A line of a layer. */
	record Line(String layer, Line2D.Double line) {
	}

	/** The group codes of x1, y1, x2, y2. */
	private static final List<Integer> ENDS = List.of(10, 20, 11, 21);

	final List<Line> lines = new ArrayList<>();
	private boolean valid;

	Renderer(String fileName) {
		try {
			List<String> text = Files.readAllLines(Path.of(fileName));
			double[] c = new double[4];
			String layer = "0";
			boolean inLine = false;
			for (int i = 0; i + 1 < text.size(); i += 2) {
				int code = Integer.parseInt(text.get(i).trim());
				String value = text.get(i + 1).trim();
				if (code == 0) {
					if (inLine) {
						lines.add(new Line(layer, new Line2D.Double(c[0], c[1], c[2], c[3])));
					}
					inLine = value.equals("LINE");
					layer = "0";
				} else if (code == 8) {
					layer = value;
				} else if (ENDS.contains(code)) {
					c[ENDS.indexOf(code)] = Double.parseDouble(value);
				}
			}
			valid = true;
		} catch (Exception e) {
			valid = false;
		}
	}

	public boolean isValid() {
		return valid;
	}

	/** The lines of the given layers. */
	List<Line> lines(List<String> layers) {
		return lines.stream().filter(l -> layers.contains(l.layer())).toList();
	}

	/** The box of the given lines. */
	static Rectangle2D bounds(List<Line> lines) {
		Rectangle2D r = null;
		for (Line l : lines) {
			r = r == null ? l.line().getBounds2D() : r.createUnion(l.line().getBounds2D());
		}
		return r == null ? new Rectangle2D.Double() : r;
	}

	public long getElementNumber(List<String> layers) {
		return lines(layers).size();
	}

	/**
	 * Draws the layers' lines fitted into the size, y upwards, each in its layer's colour; a layer
	 * without one is black, or white when the default colours are inverted.
	 */
	public void render(Graphics2D g, int width, int height, List<String> layers, boolean inverted, List<Integer> colors) {
		List<Line> drawn = lines(layers);
		Rectangle2D b = bounds(drawn);
		double scale = Math.min((width - 1) / Math.max(b.getWidth(), 1e-9), (height - 1) / Math.max(b.getHeight(), 1e-9));
		for (Line l : drawn) {
			Integer color = colors.get(layers.indexOf(l.layer()));
			g.setColor(color != null ? new Color(color) : inverted ? Color.WHITE : Color.BLACK);
			Line2D.Double p = l.line();
			g.draw(new Line2D.Double((p.x1 - b.getX()) * scale, height - 1 - (p.y1 - b.getY()) * scale, (p.x2 - b.getX()) * scale,
					height - 1 - (p.y2 - b.getY()) * scale));
		}
	}
}
