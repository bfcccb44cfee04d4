package com.miremex.engine.internal.presentation;

import java.io.File;
import java.util.Locale;

import com.miremex.engine.presentation.Object3DAxisOrder;

/**
 * Names of the files that the generator writes and a generated model reads.
 */
public class SharedUtils {

	/**
	 * The image of a 3D object: its file's name, the axis order and the bounds, and the object's
	 * id when one is given; for example "truck.obj_XYZ_0.0_0.0_2.0_1.0.png".
	 */
	public static String get3DObjectImageFileName(String fileName, Object3DAxisOrder axisOrder, double x, double y, double width,
			double height, Long id) {
		String axes = axisOrder == null ? "" : axisOrder.name().replace("OBJECT_3D_", "").replace("_AXIS_ORDER", "");
		return String.format(Locale.ROOT, "%s_%s_%s_%s_%s_%s%s.png", new File(fileName).getName(), axes, x, y, width, height,
				id == null ? "" : "_" + id);
	}

	/**
	 * The internal copy of a CAD file: "cad_" and the file's name.
	 */
	public static String getInternalCADFileName(String fileName) {
		return "cad_" + new File(fileName).getName();
	}

	/**
	 * The picture of a CAD file's layers, beside their SVGs.
	 */
	public static String getInternalCADPngFileName(String fileName) {
		return getInternalCADFileName(fileName) + ".png";
	}

	/**
	 * The SVG of a DXF layer: the layer's name with every character that a file name may not
	 * hold replaced by '_'.
	 */
	public static String dxfLayerNameToFileName(String layerName) {
		return layerName.replaceAll("[^A-Za-z0-9._-]", "_") + ".svg";
	}
}
