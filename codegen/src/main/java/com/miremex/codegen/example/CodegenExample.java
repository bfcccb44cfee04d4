package com.miremex.codegen.example;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.Arrays;
import java.util.stream.Stream;

import com.miremex.codegen.GenerationMode;
import com.miremex.codegen.SourceManager;
import com.miremex.graphics3d.Graphics2DRenderer;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.WorkspaceContext;
import com.miremex.objectmodel.elements.experiment.simulation.OMSimulationExperiment;
import com.miremex.objectmodel.elements.graphical.shapes.GISMap;
import com.miremex.objectmodel.elements.graphical.shapes.OMCADDrawing;
import com.miremex.objectmodel.elements.graphical.shapes.OMCADLayer;
import com.miremex.objectmodel.elements.graphical.shapes.OMObject3D;
import com.miremex.objectmodel.elements.graphical.shapes.SkyboxEnum;
import com.miremex.objectmodel.elements.references.OMResourceReference;
import com.miremex.objectmodel.elements.resources.OMResource;
import com.miremex.objectmodel.elements.resources.ResourceGroupType;
import com.miremex.objectmodel.support.ModelWorkSupport;

/**
 * Builds a small model in a new temporary folder: an agent with a 3D object, a GIS map and a CAD
 * drawing, resources, and a database table. Generates it in build mode and prints the files
 * written and model.properties.
 */
public class CodegenExample {

	public static void main(String[] args) throws Exception {
		Path folder = Files.createTempDirectory("codegen-example");
		OMModel model = buildModel(folder);
		try (Statement statement = WorkspaceContext.getFor(model).getDatabaseManager().getConnection(model).createStatement()) {
			statement.execute("CREATE TABLE city(name VARCHAR(40), population INT)");
		}
		SourceManager manager = new SourceManager(model, new ModelWorkSupport(model), GenerationMode.MODE_BUILD, System.currentTimeMillis());
		// Main is the top level agent, so its 3D object is shown and its image rendered.
		manager.setRenderParams(model.getActiveObjectClasses().get(0), false);
		manager.generateAllSources();
		System.out.println("Files in " + folder + ":");
		try (Stream<Path> files = Files.walk(folder)) {
			files.filter(Files::isRegularFile).map(folder::relativize).sorted().forEach(f -> System.out.println("  " + f));
		}
		System.out.println("model.properties:");
		System.out.println(Files.readString(folder.resolve("src/example/model.properties")));
	}

	/**
	 * The example model "Example" (package "example") without its database table, in the folder,
	 * with the files of its resources written there.
	 */
	public static OMModel buildModel(Path folder) throws IOException {
		OMModel model = new OMModel().setName("Example");
		model.setModelFolder(folder.toString()).setJavaPackageName("example");
		OMActiveObjectClass main = model.add(model.getActiveObjectClasses(), new OMActiveObjectClass().setName("Main"));
		main.getSkyboxProperties().setEnvironmentType(SkyboxEnum.CLEAR_DAY);
		model.add(model.getSimulationExperiments(), new OMSimulationExperiment().setName("Simulation")).setActiveObjectClass(main);

		// A 3D object shown in the pose "walk", one of the two vertex groups of its file.
		OMResource truck = resource(model, "truck.obj", ResourceGroupType.OBJECT_3D,
				"o idle\nv 0 0 0\nv 3 2 1\no walk\nv 0 0 0\nv 2 1 0\n".getBytes());
		main.add(main.getPresentation(), new OMObject3D().setId(1).setResource(truck).setSelectedAnimationPose("walk").setName("truck"));

		// A GIS map of one shape file: a road (polyline) and a lake (polygon).
		GISMap map = main.add(main.getPresentation(), new GISMap().setName("map"));
		map.getShapeFiles().add(resource(model, "roads.shp", ResourceGroupType.GIS,
				shapeFile(new int[] { 3, 5 }, new double[] { 0, 0, 5, 5, 10, 5 }, new double[] { 6, 0, 9, 0, 9, 3, 6, 0 })));

		// A CAD drawing of two of the three layers of its DXF file.
		OMResource plan = resource(model, "plan.dxf", ResourceGroupType.CAD, ("0\nSECTION\n2\nENTITIES\n" + dxfLine("walls", 0, 0, 10, 0)
				+ dxfLine("walls", 10, 0, 10, 8) + dxfLine("doors", 4, 0, 5, 0) + dxfLine("notes", 0, 0, 1, 1) + "0\nENDSEC\n0\nEOF\n").getBytes());
		OMCADDrawing drawing = main.add(main.getPresentation(), new OMCADDrawing().setResourceReference(new OMResourceReference(plan.getName(), plan)).setName("plan"));
		drawing.getLayers().add(new OMCADLayer("walls", true, 0x0000ff));
		drawing.getLayers().add(new OMCADLayer("doors", true, null));
		drawing.getLayers().add(new OMCADLayer("notes", false, null));

		// An image, copied into the model package.
		Graphics2DRenderer image = new Graphics2DRenderer();
		image.prepareRendering(1, 1);
		resource(model, "logo.png", ResourceGroupType.IMAGE, image.getPngImage());
		image.dispose();
		return model;
	}

	/**
	 * A resource of the model, named after its file, with the content written to the model folder.
	 */
	public static OMResource resource(OMModel model, String fileName, ResourceGroupType type, byte[] content) throws IOException {
		Files.write(Path.of(model.getModelFolder(), fileName), content);
		return model.add(model.getResources(), new OMResource().setFileName(fileName).setGroupType(type).setName(fileName));
	}

	/**
	 * A DXF LINE entity of the layer.
	 */
	public static String dxfLine(String layer, double x1, double y1, double x2, double y2) {
		return String.format("0%nLINE%n8%n%s%n10%n%s%n20%n%s%n11%n%s%n21%n%s%n", layer, x1, y1, x2, y2);
	}

	/**
	 * An ESRI shape file with one record of one part per shape: its type and its points as x, y
	 * pairs.
	 */
	private static byte[] shapeFile(int[] types, double[]... shapes) {
		double[] all = Arrays.stream(shapes).flatMapToDouble(Arrays::stream).toArray();
		int length = 100 + 56 * shapes.length + 8 * all.length;
		ByteBuffer b = ByteBuffer.allocate(length);
		b.putInt(0, 9994).putInt(24, length / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, types[0]);
		b.position(36);
		putBox(b, all);
		b.position(100);
		for (int i = 0; i < shapes.length; i++) {
			b.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt((48 + 8 * shapes[i].length) / 2);
			b.order(ByteOrder.LITTLE_ENDIAN).putInt(types[i]);
			putBox(b, shapes[i]);
			b.putInt(1).putInt(shapes[i].length / 2).putInt(0);
			for (double v : shapes[i]) {
				b.putDouble(v);
			}
		}
		return b.array();
	}

	/** The box of the points: min x, min y, max x, max y. */
	private static void putBox(ByteBuffer b, double[] xy) {
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int i = 0; i < xy.length; i += 2) {
			minX = Math.min(minX, xy[i]);
			maxX = Math.max(maxX, xy[i]);
			minY = Math.min(minY, xy[i + 1]);
			maxY = Math.max(maxY, xy[i + 1]);
		}
		b.putDouble(minX).putDouble(minY).putDouble(maxX).putDouble(maxY);
	}
}
