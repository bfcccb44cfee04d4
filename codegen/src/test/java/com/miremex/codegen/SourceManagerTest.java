/*
 * Each test writes the example model from CodegenExample.buildModel into its own temporary folder,
 * runs SourceManager on it in build or development mode, and checks which files the generation
 * leaves on disk and what they hold. The whole model, single elements, the database, 3D objects
 * and CAD drawings are generated in turn through generateAllSources, generate, generateObject3D
 * and generateCADs. The database port is set once, before any test runs; the PNG threshold set by
 * the CAD test stays in the process-wide preference store afterwards.
 */
package com.miremex.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miremex.codegen.example.CodegenExample;
import com.miremex.engine.ModelPropertyName;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.WorkspaceContext;
import com.miremex.objectmodel.elements.dimension.OMDimension;
import com.miremex.objectmodel.elements.graphical.shapes.OMCADDrawing;
import com.miremex.objectmodel.elements.graphical.shapes.OMCADLayer;
import com.miremex.objectmodel.elements.graphical.shapes.OMObject3D;
import com.miremex.objectmodel.elements.graphical.shapes.SkyboxEnum;
import com.miremex.objectmodel.elements.references.OMReference;
import com.miremex.objectmodel.elements.resources.OMResource;
import com.miremex.objectmodel.elements.resources.ResourceGroupType;
import com.miremex.objectmodel.support.ModelWorkSupport;
import com.miremex.preferences.MireMexPreferences;
import com.miremex.ui.PreprocessedObject3D;

/**
 * The second part's manager on the example model (CodegenExample).
 */
class SourceManagerTest {
	/**
	 * Same key as the default in MireMexPreferences: a drawing whose visible elements reach this
	 * count also gets a PNG, and 0 gives none.
	 */
	private static final String PNG_THRESHOLD = "MireMex.CadToSvgMaximumElementsCount";

	/**
	 * A fresh folder for each test, used as the example's model folder and as the parent of the
	 * dependency folders.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void pickDatabasePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket closes when the try ends, so only
		// the number is kept for the database to use.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("miremex.database.port", String.valueOf(socket.getLocalPort()));
		}
	}

	private static SourceManager manager(OMModel model, GenerationMode mode) {
		// A timestamp of 0 is passed where CodegenExample passes the current time.
		return new SourceManager(model, new ModelWorkSupport(model), mode, 0);
	}

	private static Set<String> names(Path folder) {
		// Lists only the direct entries of the folder, files and subfolders alike, not
		// recursively.
		return Arrays.stream(folder.toFile().list()).collect(Collectors.toSet());
	}

	/**
	 * A model that the given one depends on, in its own folder, with an agent in the environment.
	 */
	private OMModel dependency(OMModel model, String name, SkyboxEnum environment) throws IOException {
		OMModel dependency = new OMModel().setName(name);
		// The package name equals the model name, so its resources appear under that name in the
		// expected URLs.
		dependency.setModelFolder(Files.createDirectories(dir.resolve(name)).toString()).setJavaPackageName(name);
		dependency.add(dependency.getActiveObjectClasses(), new OMActiveObjectClass().setName("Agent")).getSkyboxProperties().setEnvironmentType(environment);
		// Only this one reference is added; any chain between dependencies, such as lib2 on lib,
		// is added by the caller.
		model.getDependencies().add(new OMReference<>(dependency));
		return dependency;
	}

	@Test
	void wholeModelInBuildModeListsTheUsedExisting3DResourcesOfItAndItsDependenciesOnce() throws Exception {
		OMModel model = CodegenExample.buildModel(dir);
		OMModel lib = dependency(model, "lib", SkyboxEnum.CUSTOM);
		OMModel lib2 = dependency(model, "lib2", SkyboxEnum.NONE);
		// lib is now reached both directly and through lib2, yet its resource must be listed once.
		lib2.getDependencies().add(new OMReference<>(lib));
		CodegenExample.resource(lib, "tree.fbx", ResourceGroupType.OBJECT_3D, new byte[0]);
		// Excluded from the list because it is marked unused.
		CodegenExample.resource(lib, "old.dae", ResourceGroupType.OBJECT_3D, new byte[0]).setUnused(true);
		// Its file is never written and it has no group type, so it is left out as not existing.
		lib.add(lib.getResources(), new OMResource().setFileName("gone.gltf"));
		CodegenExample.resource(lib2, "house.glb", ResourceGroupType.OBJECT_3D, new byte[0]);

		manager(model, GenerationMode.MODE_BUILD).generateAllSources();
		Path pkg = dir.resolve("src/example");
		// logo.png is the only resource copied into the package; the 3D, GIS and CAD files stay
		// where they are.
		assertEquals(Set.of("Main.java", "Main.data", "Example.java", "Simulation.java", "logo.png", "model.properties"), names(pkg));
		// roads.shp is converted to an SVG named after the shape file without its extension.
		assertTrue(Files.exists(dir.resolve("al_internal/al_preprocessed_resources/gis/roads.svg")));
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(pkg.resolve("model.properties"))) {
			properties.load(reader);
		}
		// CLEAR_DAY (ordinal 1) is the only environment left without NONE and CUSTOM.
		String files = properties.getProperty(ModelPropertyName.FILE_RESOURCES_LIST);
		// The model's own 3D file comes first, then those of lib and lib2; each URL carries the
		// package of the model that holds it.
		assertEquals("""
				{ "internalResources": [
				{ "kind": "WAVEFRONT",  "url": "al:file:/example/:truck.obj" },
				{ "kind": "FBX",  "url": "al:file:/lib/:tree.fbx" },
				{ "kind": "GLTF",  "url": "al:file:/lib2/:house.glb" }
				],
				 "defaultEnvironments": [0]
				}""", files);
		// The pattern strips the prefixes of example, lib and lib2, so the cloud list holds only
		// the bare file names.
		assertEquals(files.replaceAll("al:file:/\\w+/:", ""), properties.getProperty(ModelPropertyName.CLOUD_FILE_RESOURCES_LIST));
	}

	@Test
	void developmentModeWritesOnlySourcesAndGenerateRewritesWhatChanged() throws Exception {
		OMModel model = CodegenExample.buildModel(dir);
		Path pkg = dir.resolve("src/example");
		manager(model, GenerationMode.MODE_DEVELOPMENT).generateAllSources();
		// Development mode writes Java sources only: no Main.data, no copied logo.png and no
		// model.properties.
		assertEquals(Set.of("Main.java", "Example.java", "Simulation.java"), names(pkg));
		assertFalse(Files.exists(dir.resolve("al_internal/al_preprocessed_resources/cad")));
		// The model counts as generated even after a development run.
		assertTrue(model.isGenerated());

		// A dimension rewrites the model class; an agent its class, descriptors and model.properties.
		Files.delete(pkg.resolve("Main.java"));
		// Deleting these two shows which files each of the following generate calls writes back.
		Files.delete(pkg.resolve("Example.java"));
		SourceManager manager = manager(model, GenerationMode.MODE_BUILD);
		manager.generate(List.of(new OMDimension()));
		assertEquals(Set.of("Example.java", "Simulation.java"), names(pkg));
		manager.generate(List.of(model.getActiveObjectClasses().get(0)));
		// logo.png is still absent: generating an agent does not copy the image resource.
		assertEquals(Set.of("Main.java", "Main.data", "Example.java", "Simulation.java", "model.properties"), names(pkg));
	}

	@Test
	void databaseTablesAreGeneratedOnlyWhileTheDatabaseIsUsed() throws Exception {
		OMModel model = CodegenExample.buildModel(dir);
		// A stale table class from an earlier run, in the folder the table classes go to.
		Path tables = Files.createDirectories(dir.resolve("src/example/tables_al"));
		Files.writeString(tables.resolve("Old.java"), "");
		SourceManager manager = manager(model, GenerationMode.MODE_BUILD);
		// buildModel creates no table, so the folder is removed together with the stale file.
		manager.generate(List.of(model.getDatabase()));
		assertFalse(Files.exists(tables));

		try (Statement statement = WorkspaceContext.getFor(model).getDatabaseManager().getConnection(model).createStatement()) {
			statement.execute("CREATE TABLE city(name VARCHAR(40))");
		}
		manager.generate(List.of(model.getDatabase()));
		// Table city gives the class City.java, with the first letter in capitals.
		assertEquals(Set.of("City.java"), names(tables));
		assertTrue(Files.exists(dir.resolve("src/example/DBDescriptor.java")));
		assertFalse(Files.exists(dir.resolve("database/db.lck")), "shut down");
	}

	@Test
	void object3DImageInItsPoseIsDeletedWhenItsLastObjectLeavesIt() throws Exception {
		OMModel model = CodegenExample.buildModel(dir);
		OMActiveObjectClass main = model.getActiveObjectClasses().get(0);
		// The 3D object is index 0 of the presentation because buildModel adds it before the map
		// and the drawing.
		OMObject3D a = (OMObject3D) main.getPresentation().get(0);
		// b shares a's file and pose, so at scale 1 both map to the same image.
		OMObject3D b = main.add(main.getPresentation(), new OMObject3D().setId(2).setResource(a.getResource()).setSelectedAnimationPose("walk"));
		SourceManager manager = manager(model, GenerationMode.MODE_BUILD);

		// The pose "walk" is 2 x 1; the whole file would be 3 x 2.
		PreprocessedObject3D p = manager.generateObject3D(a);
		assertEquals(2, p.getWidth());
		assertEquals(1, p.getHeight());
		// The name is the file, XYZ, then min x, min y, max x and max y of the pose times the
		// scale: the walk pose at scale 1 gives 0.0, 0.0, 2.0 and 1.0.
		Path shared = dir.resolve("src/example/truck.obj_XYZ_0.0_0.0_2.0_1.0.png");
		assertTrue(Files.exists(shared));
		manager.generateObject3D(b);

		a.setScale(2);
		manager.generateObject3D(a);
		// Scale 2 doubles the bounds to 4.0 by 2.0, giving a new file name.
		assertTrue(Files.exists(dir.resolve("src/example/truck.obj_XYZ_0.0_0.0_4.0_2.0.png")));
		assertTrue(Files.exists(shared), "b still shows it");
		b.setScale(2);
		manager.generateObject3D(b);
		// With b also at scale 2, no object uses the scale-1 image any more, so it is deleted.
		assertFalse(Files.exists(shared));

		// Development mode renders nothing.
		PreprocessedObject3D placeholder = manager(model, GenerationMode.MODE_DEVELOPMENT).generateObject3D(b.setScale(3));
		// A placeholder 1 wide is returned, and no image is written for scale 3.
		assertEquals(1, placeholder.getWidth());
		assertFalse(Files.exists(dir.resolve("src/example/truck.obj_XYZ_0.0_0.0_6.0_3.0.png")));
	}

	@Test
	void cadFolderHasTheVisibleLayersAndThePngOnlyFromTheThreshold() throws Exception {
		OMModel model = CodegenExample.buildModel(dir);
		// The drawing is index 2, added after the 3D object and the map.
		OMCADDrawing drawing = (OMCADDrawing) model.getActiveObjectClasses().get(0).getPresentation().get(2);
		Path cad = dir.resolve("al_internal/al_preprocessed_resources/cad");
		// The folder is named cad_ followed by the resource name.
		Path plan = cad.resolve("cad_plan.dxf");
		// A folder for a drawing that is not in the model; generateCADs removes it.
		Files.createDirectories(cad.resolve("cad_other.dxf"));
		SourceManager manager = manager(model, GenerationMode.MODE_BUILD);

		// walls (2 lines) and doors (1) reach a threshold of 3; the other manager's folder goes.
		MireMexPreferences.getPreferenceStore().setValue(PNG_THRESHOLD, 3);
		manager.generateCADs();
		// notes is hidden, so it gets no SVG; the PNG is named after the folder.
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
		// 2 walls lines plus 1 doors line make 3, below the new threshold of 4.
		assertNotEquals("old", Files.readString(plan.resolve("walls.svg")));
		assertEquals(Set.of("walls.svg", "doors.svg", "descriptor"), names(plan));

		// A threshold of 0 writes no PNG; the hidden layer's SVG is removed by the next run.
		drawing.getLayers().set(1, new OMCADLayer("doors", false, null));
		MireMexPreferences.getPreferenceStore().setValue(PNG_THRESHOLD, 0);
		manager.generateCADs();
		// The doors.svg file written by the run before is kept by the first run after hiding the
		// layer.
		assertEquals(Set.of("walls.svg", "doors.svg", "descriptor"), names(plan));
		manager.generateCADs();
		assertEquals(Set.of("walls.svg", "descriptor"), names(plan));
	}
}
