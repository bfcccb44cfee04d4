package com.miremex.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miremex.codegen.example.CodegenExample;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.graphical.shapes.OMCADDrawing;
import com.miremex.objectmodel.elements.graphical.shapes.OMCADLayer;
import com.miremex.objectmodel.elements.graphical.shapes.OMObject3D;
import com.miremex.objectmodel.support.ModelWorkSupport;
import com.miremex.preferences.MireMexPreferences;
import com.miremex.ui.PreprocessedObject3D;

/**
 * The second part's manager on the example model (CodegenExample).
 */
class SourceManagerTest {
	private static final String PNG_THRESHOLD = "MireMex.CadToSvgMaximumElementsCount";

	@TempDir
	Path dir;

	private static SourceManager manager(OMModel model, GenerationMode mode) {
		return new SourceManager(model, new ModelWorkSupport(model), mode, 0);
	}

	private static Set<String> names(Path folder) {
		return Arrays.stream(folder.toFile().list()).collect(Collectors.toSet());
	}

	@Test
	void object3DImageInItsPoseIsDeletedWhenItsLastObjectLeavesIt() throws Exception {
		OMModel model = CodegenExample.buildModel(dir);
		OMActiveObjectClass main = model.getActiveObjectClasses().get(0);
		OMObject3D a = (OMObject3D) main.getPresentation().get(0);
		OMObject3D b = main.add(main.getPresentation(), new OMObject3D().setId(2).setResource(a.getResource()).setSelectedAnimationPose("walk"));
		SourceManager manager = manager(model, GenerationMode.MODE_BUILD);

		// The pose "walk" is 2 x 1; the whole file would be 3 x 2.
		PreprocessedObject3D p = manager.generateObject3D(a);
		assertEquals(2, p.getWidth());
		assertEquals(1, p.getHeight());
		Path shared = dir.resolve("src/example/truck.obj_XYZ_0.0_0.0_2.0_1.0.png");
		assertTrue(Files.exists(shared));
		manager.generateObject3D(b);

		a.setScale(2);
		manager.generateObject3D(a);
		assertTrue(Files.exists(dir.resolve("src/example/truck.obj_XYZ_0.0_0.0_4.0_2.0.png")));
		assertTrue(Files.exists(shared), "b still shows it");
		b.setScale(2);
		manager.generateObject3D(b);
		assertFalse(Files.exists(shared));

		// Development mode renders nothing.
		PreprocessedObject3D placeholder = manager(model, GenerationMode.MODE_DEVELOPMENT).generateObject3D(b.setScale(3));
		assertEquals(1, placeholder.getWidth());
		assertFalse(Files.exists(dir.resolve("src/example/truck.obj_XYZ_0.0_0.0_6.0_3.0.png")));
	}

	@Test
	void cadFolderHasTheVisibleLayersAndThePngOnlyFromTheThreshold() throws Exception {
		OMModel model = CodegenExample.buildModel(dir);
		OMCADDrawing drawing = (OMCADDrawing) model.getActiveObjectClasses().get(0).getPresentation().get(2);
		Path cad = dir.resolve("al_internal/al_preprocessed_resources/cad");
		Path plan = cad.resolve("cad_plan.dxf");
		Files.createDirectories(cad.resolve("cad_other.dxf"));
		SourceManager manager = manager(model, GenerationMode.MODE_BUILD);

		// walls (2 lines) and doors (1) reach a threshold of 3; the other manager's folder goes.
		MireMexPreferences.getPreferenceStore().setValue(PNG_THRESHOLD, 3);
		manager.generateCADs();
		assertEquals(Set.of("walls.svg", "doors.svg", "descriptor", "cad_plan.dxf.png"), names(plan));
		assertEquals(Set.of("cad_plan.dxf"), names(cad));

		// Unchanged layers and colours regenerate nothing.
		Files.writeString(plan.resolve("walls.svg"), "old");
		manager.generateCADs();
		assertEquals("old", Files.readString(plan.resolve("walls.svg")));

		// A new colour regenerates; below the threshold the old PNG is removed.
		drawing.getLayers().set(0, new OMCADLayer("walls", true, 0x00ff00));
		MireMexPreferences.getPreferenceStore().setValue(PNG_THRESHOLD, 4);
		manager.generateCADs();
		assertNotEquals("old", Files.readString(plan.resolve("walls.svg")));
		assertEquals(Set.of("walls.svg", "doors.svg", "descriptor"), names(plan));

		// A threshold of 0 writes no PNG; the hidden layer's SVG is removed by the next run.
		drawing.getLayers().set(1, new OMCADLayer("doors", false, null));
		MireMexPreferences.getPreferenceStore().setValue(PNG_THRESHOLD, 0);
		manager.generateCADs();
		assertEquals(Set.of("walls.svg", "doors.svg", "descriptor"), names(plan));
		manager.generateCADs();
		assertEquals(Set.of("walls.svg", "descriptor"), names(plan));
	}
}
