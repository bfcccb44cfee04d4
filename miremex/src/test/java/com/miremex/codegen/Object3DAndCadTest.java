/*
 * Exercises SourceManager's handling of 3D objects and CAD drawings against real files in each
 * test's own model folder. The helpers write a resource file and attach objects or drawings to an
 * agent's presentation. The manager then generates, and the tests inspect what lands under src and
 * the model package. The image tests check that each PNG is named from the file, axis order and
 * extents, and that it is redrawn only when its inputs change or the file is gone. They also check
 * that an image is deleted once no object uses it. The CAD test checks that all drawings of one
 * DXF file share a single filtered copy.
 */
package com.miremex.codegen;

import static com.miremex.codegen.TestWorkspace.generated;
import static com.miremex.codegen.TestWorkspace.manager;
import static com.miremex.codegen.TestWorkspace.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.miremex.graphics3d.RendererRegistry;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.graphical.shapes.AxisOrderEnum;
import com.miremex.objectmodel.elements.graphical.shapes.OMCADDrawing;
import com.miremex.objectmodel.elements.graphical.shapes.OMCADLayer;
import com.miremex.objectmodel.elements.graphical.shapes.OMObject3D;
import com.miremex.objectmodel.elements.references.OMResourceReference;
import com.miremex.objectmodel.elements.resources.OMResource;
import com.miremex.ui.PreprocessedObject3D;

class Object3DAndCadTest {
	/**
	 * Expected image for an unscaled, uncolored box.obj in XYZ order. Its last two numbers equal
	 * the box's extents 2 and 1 along x and y (vertices 0,0,0 and 2,1,5), the same values the
	 * generated constructor call carries.
	 */
	private static final String BOX = "box.obj_XYZ_0.0_0.0_2.0_1.0";

	/** A resource of the model whose file holds the text, unless the text is null. */
	private static OMResource resource(OMModel model, String name, String text) throws Exception {
		if (text != null) {
			Files.writeString(Path.of(model.getModelFolder(), name), text);
		}
		return model.add(model.getResources(), new OMResource().setFileName(name));
	}

	/**
	 * Names the object "o" plus its id, so each object in a test has a name of its own.
	 */
	private static OMObject3D object3D(OMActiveObjectClass agent, long id, OMResource resource) {
		return agent.add(agent.getPresentation(), new OMObject3D().setId(id).setResource(resource).setName("o" + id));
	}

	@Test
	void agentGetsImageOfVisibleObjectAndItsBounds() throws Exception {
		OMModel model = model();
		OMActiveObjectClass main = model.add(model.getActiveObjectClasses(), new OMActiveObjectClass().setName("Main"));
		object3D(main, 1, resource(model, "box.obj", "v 0 0 0\nv 2 1 5\n"));
		SourceManager manager = manager(model, GenerationMode.MODE_BUILD);
		// With false, only objects of the top-level class Main count as visible, so the box is
		// rendered.
		manager.setRenderParams(main, false);
		manager.generate(List.of(main));
		// The PNG is compared with the width of the renderer's own image of the same file rather
		// than with a fixed number.
		assertEquals(RendererRegistry.getRendererForFile(model.getModelFolder() + "/box.obj").getImage(0, 1, "").getImageData().width,
				ImageIO.read(generated(model, BOX + ".png").toFile()).getWidth());
		assertTrue(Files.readString(generated(model, "Main.java")).contains("new Object3D(\"box.obj\", 0.0, 0.0, 2.0, 1.0)"));
	}

	@Test
	void imagesAreRenderedAgainOnlyWhenNeededAndSharedByEqualObjects() throws Exception {
		OMModel model = model();
		OMActiveObjectClass main = model.add(model.getActiveObjectClasses(), new OMActiveObjectClass().setName("Main"));
		OMResource box = resource(model, "box.obj", "v 0 0 0\nv 2 1 5\n");
		OMObject3D a = object3D(main, 1, box), b = object3D(main, 2, box);
		SourceManager manager = manager(model, GenerationMode.MODE_BUILD);
		// A non-empty color table gets its own image, named with the suffix _1 after the uncolored
		// name.
		manager.generateObject3D(a.setColorTable(Map.of("body", 0xff0000)));
		Path colored = generated(model, BOX + "_1.png");
		// Overwriting the image with text marks it, so the next assertion can tell whether the
		// manager wrote it again.
		Files.writeString(colored, "old");
		manager.generateObject3D(a);
		// The same color table again must leave the text, so unchanged inputs skip rendering.
		assertEquals("old", Files.readString(colored));
		manager.generateObject3D(a.setColorTable(Map.of("body", 0xff)));
		// ImageIO.read returns null for data it cannot decode, so a changed color must have
		// replaced the text with a real image.
		assertTrue(ImageIO.read(colored.toFile()) != null);
		// Deleting through the workspace folder (force set, no progress monitor) leaves the inputs
		// unchanged, so the next call shows that a missing file alone brings rendering back.
		manager.getModelPackageFolder().getFile(colored.getFileName().toString()).delete(true, null);
		manager.generateObject3D(a);
		assertTrue(Files.exists(colored));

		// With the color table cleared, a and b both use the shared uncolored image.
		manager.generateObject3D(a.setColorTable(Map.of()));
		manager.generateObject3D(b);
		Path shared = generated(model, BOX + ".png");
		// Doubling the scale doubles the extents in the name to 4 and 2; the shared image stays,
		// since b still uses it.
		manager.generateObject3D(a.setScale(2));
		assertTrue(Files.exists(generated(model, "box.obj_XYZ_0.0_0.0_4.0_2.0.png")) && Files.exists(shared));
		// In YZX order the extents read 1 and 5, the box's y and z spans; now nothing uses the
		// shared image, so it must be gone.
		manager.generateObject3D(b.setAxisOrder(AxisOrderEnum.YZX_AXIS_ORDER));
		assertTrue(Files.exists(generated(model, "box.obj_YZX_0.0_0.0_1.0_5.0.png")));
		assertFalse(Files.exists(shared));
	}

	@Test
	void missingOrUnreadableFilesThrowUnlessInDevelopment() throws Exception {
		OMModel model = model();
		OMActiveObjectClass main = model.add(model.getActiveObjectClasses(), new OMActiveObjectClass().setName("Main"));
		OMObject3D missing = object3D(main, 1, resource(model, "gone.obj", null));
		// The vertex line of bad.obj holds a non-number.
		OMObject3D bad = object3D(main, 2, resource(model, "bad.obj", "v x\n"));
		SourceManager manager = manager(model, GenerationMode.MODE_BUILD);
		// In build mode both failures carry messages naming the file.
		assertEquals(".dae file not found: gone.obj", assertThrows(Exception.class, () -> manager.generateObject3D(missing)).getMessage());
		assertEquals("Couldn't load .dae file: bad.obj", assertThrows(Exception.class, () -> manager.generateObject3D(bad)).getMessage());
		// In development mode the same unreadable file yields placeholder bounds 0, 0, 1, 1
		// instead of an exception.
		PreprocessedObject3D p = manager(model, GenerationMode.MODE_DEVELOPMENT).generateObject3D(bad);
		assertEquals(List.of(0.0, 0.0, 1.0, 1.0), List.of(p.getX(), p.getY(), p.getWidth(), p.getHeight()));
		// No src folder means none of these calls wrote anything into the model folder.
		assertFalse(Files.exists(Path.of(model.getModelFolder(), "src")));
	}

	private static OMCADDrawing drawing(OMActiveObjectClass agent, OMResource dxf, boolean inverted, OMCADLayer... layers) {
		OMCADDrawing drawing = agent.add(agent.getPresentation(), new OMCADDrawing().setInvertDefaultColors(inverted));
		drawing.setResourceReference(new OMResourceReference(dxf.getFileName(), dxf)).getLayers().addAll(List.of(layers));
		return drawing;
	}

	@Test
	void drawingsOfOneCadFilePoolTheirVisibleLayersIntoOneCopy() throws Exception {
		OMModel model = model();
		OMActiveObjectClass main = model.add(model.getActiveObjectClasses(), new OMActiveObjectClass().setName("Main"));
		// One DXF LINE entity from (0,0) to (1,1); group code 8 holds the layer name filled in by
		// String.format.
		String line = "0\nLINE\n8\n%s\n10\n0\n20\n0\n11\n1\n21\n1\n";
		OMResource plan = resource(model, "plan.dxf", String.format(line + line + line + "0\nEOF\n", "A", "B", "C"));
		// Layers given true must reach the copy from both drawings, and C, given false, must not.
		drawing(main, plan, true, new OMCADLayer("A", true, null), new OMCADLayer("C", false, null));
		drawing(main, plan, false, new OMCADLayer("B", true, null));
		drawing(main, resource(model, "gone.dxf", null), false, new OMCADLayer("A", true, null));
		List<String> log = new ArrayList<>();
		// Captures messages of every logger under com.miremex, so the missing-file message can be
		// checked.
		Logger.getLogger("com.miremex").addHandler(new Handler() {
			public void publish(LogRecord r) { log.add(r.getMessage()); }
			public void flush() { }
			public void close() { }
		});
		SourceManager manager = manager(model, GenerationMode.MODE_BUILD);
		manager.generateAllSources();
		Path copy = generated(model, "cad_plan.dxf");
		String text = Files.readString(copy);
		// One inverted and one non-inverted drawing give inverted=false.
		assertTrue(text.contains("inverted=false") && text.contains("8\nA\n") && text.contains("8\nB\n") && !text.contains("8\nC\n"), text);
		assertTrue(log.contains("File not found: " + model.getModelFolder() + "/gone.dxf"), log.toString());
		// The missing file is logged with its full path, and no copy is made for it.
		assertFalse(Files.exists(generated(model, "cad_gone.dxf")));

		// Generating unchanged drawings must leave this text, so the copy is only rewritten when
		// its drawings change.
		Files.writeString(copy, "old");
		manager.generateAllSources();
		assertEquals("old", Files.readString(copy));
		main.getPresentation().clear();
		manager.generateAllSources();
		// With no drawings left, the copy must be deleted.
		assertFalse(Files.exists(copy));
		// Three drawings, two inverted and only one with a layer, give inverted=true.
		drawing(main, plan, true, new OMCADLayer("A", true, null));
		drawing(main, plan, true);
		drawing(main, plan, false);
		manager.generateAllSources();
		assertTrue(Files.readString(copy).contains("inverted=true"));
	}
}
