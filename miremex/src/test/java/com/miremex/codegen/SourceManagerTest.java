/*
 * Checks SourceManager end to end on models built in fresh folders. It covers what a full build or
 * a development generation writes, how listeners hear each generated element, which inputs the
 * manager refuses, and what its generation context reports. Listeners append one line per event to
 * a list, so a test can compare order and content at once. Files are read back from the model's
 * src package folder. Workspace change events are counted to see how often a file is written.
 */
package com.miremex.codegen;

import static com.miremex.codegen.TestWorkspace.generated;
import static com.miremex.codegen.TestWorkspace.manager;
import static com.miremex.codegen.TestWorkspace.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.junit.jupiter.api.Test;

import com.miremex.codegen.markup.JavaResource;
import com.miremex.database.MireMexDatabaseServer;
import com.miremex.example.Example;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMJavaClass;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.cloud.OMRunConfiguration;
import com.miremex.objectmodel.elements.dimension.OMDimension;
import com.miremex.objectmodel.elements.experiment.OMRLExperiment;
import com.miremex.objectmodel.elements.experiment.simulation.OMSimulationExperiment;
import com.miremex.objectmodel.elements.graphical.shapes.OMObject3D;
import com.miremex.objectmodel.elements.references.OMReference;
import com.miremex.objectmodel.elements.resources.OMResource;
import com.miremex.objectmodel.elements.resources.ResourceGroupType;

class SourceManagerTest {

	/**
	 * Adds an agent class with the given name to the model and returns it.
	 */
	private static OMActiveObjectClass agent(OMModel model, String name) {
		return model.add(model.getActiveObjectClasses(), new OMActiveObjectClass().setName(name));
	}

	/** Records who hears what: the element, the mode, whether its file exists, its code places. */
	private static IGenerationListener listener(List<String> heard, String who) {
		return new IGenerationListener() {
			public void beforeGenerate(JavaResource resource, GenerationMode mode) {
				hear("before", resource, mode);
			}

			public void afterGenerate(JavaResource resource, GenerationMode mode) {
				hear("after", resource, mode);
			}

			private void hear(String when, JavaResource resource, GenerationMode mode) {
				// Existence is read at the moment of the event, so a before/after pair shows
				// whether this call created the file.
				heard.add(String.join(" ", who, when, resource.getElement().getName(), mode.name(),
						"" + resource.getSourceFile().exists(), "" + resource.getCodePlaces().size()));
			}
		};
	}

	@Test
	void generatesWholeModelForBuild() throws Exception {
		OMModel model = Example.buildModel(TestWorkspace.folder());
		// The library gets its own folder and the package lib, which must show up in the imports
		// and dependency folders below.
		OMModel library = model().setJavaPackageName("lib");
		model.getDependencies().add(new OMReference<>(library));
		OMActiveObjectClass main = model.getActiveObjectClasses().get(0);
		main.setImportText("import java.util.*;");
		// The second agent's import text is only a comment; the properties below hold no imports
		// entry for it.
		model.getActiveObjectClasses().get(1).setImportText("// none");
		// Ignored elements must produce no source in build mode.
		agent(model, "Skipped").setIgnored(true);
		model.add(model.getRLExperiments(), new OMRLExperiment().setIgnored(true).setName("OldRL"));
		// Rotating by one moves the just-added ignored OldRL to the front, so rl.experiment must
		// skip it and still name example.RL.
		Collections.rotate(model.getRLExperiments(), 1);
		// The run configuration's name Run gives Run.java; its parent is set on the object
		// returned from the model.
		model.setRunConfiguration(new OMRunConfiguration().setActiveObjectClass(main).setName("Run")).getRunConfiguration().setParent(model);
		// images not copied: unused, with relations, missing
		model.add(model.getResources(), new OMResource().setFileName("box.obj").setGroupType(ResourceGroupType.IMAGE).setUnused(true));
		model.add(model.getResources(), new OMResource().setFileName("box.obj").setGroupType(ResourceGroupType.IMAGE)).getRelations().add(main);
		model.add(model.getResources(), new OMResource().setFileName("none.png").setGroupType(ResourceGroupType.IMAGE));

		manager(model, GenerationMode.MODE_BUILD).generateAllSources();

		// Sources for every kind of element, the model class named after the model, agent data and
		// the logo image must all be written.
		for (String name : List.of("Main.java", "Customer.java", model.getName() + ".java", "Simulation.java", "CompareRuns.java", "Optimization.java",
				"ParamVariation.java", "RL.java", "Custom.java", "Tests.java", "Helper.java", "Color.java", "Run.java", "Main.data", "logo.png")) {
			assertTrue(Files.exists(generated(model, name)), name);
		}
		// Ignored elements, the simulation's data and the three images that are unused, related or
		// missing must not be.
		for (String name : List.of("Skipped.java", "OldRL.java", "Simulation.data", "box.obj", "none.png")) {
			assertFalse(Files.exists(generated(model, name)), name);
		}
		// Properties are loaded and then copied into a TreeMap, so toString lists keys in sorted
		// order for a stable comparison.
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(generated(model, "model.properties"))) {
			properties.load(reader);
		}
		// The model name appears twice and the port comes from MireMexDatabaseServer.loadPort().
		// The dependency is written as the library package, three colons and its folder.
		// imports.model lists the engine, then the library package.
		assertEquals(String.format("{database.alias=%1$s, database.connection.mode=server, database.descriptor.class=example.DBDescriptor, "
				+ "database.logging=false, database.server.host=localhost, database.server.port=%2$s, dependency.folders=lib:::%3$s, "
				+ "imports.agent.Main=import java.util.*;, imports.model=import com.miremex.engine.*;\nimport lib.*;\n, model.name=%1$s, "
				+ "rl.experiment=example.RL}", model.getName(), MireMexDatabaseServer.loadPort(), library.getModelFolder()), new TreeMap<>(properties).toString());
		// A full build marks the model as generated.
		assertTrue(model.isGenerated());
	}

	@Test
	void generatesIgnoredElementsAndPlaceholdersForDevelopment() throws Exception {
		OMModel model = Example.buildModel(TestWorkspace.folder());
		// The first Java class is ignored, yet its source, Helper.java, must still be written in
		// development mode.
		model.getJavaClasses().get(0).setIgnored(true);
		SourceManager manager = manager(model, GenerationMode.MODE_DEVELOPMENT);
		// With objects of every agent shown, Main.java must carry the box with bounds 0, 0, 1, 1.
		manager.setRenderParams(model.getActiveObjectClasses().get(0), true);
		manager.generateAllSources();
		assertTrue(Files.readString(generated(model, "Main.java")).contains("new Object3D(\"box.obj\", 0.0, 0.0, 1.0, 1.0)"));
		assertTrue(Files.exists(generated(model, "Helper.java")));
		// Development generation writes no model.properties, agent data or copied images.
		for (String name : List.of("model.properties", "Main.data", "logo.png")) {
			assertFalse(Files.exists(generated(model, name)), name);
		}
	}

	@Test
	void regeneratesChangedElements() {
		OMModel model = model();
		SourceManager manager = manager(model, GenerationMode.MODE_BUILD);
		List<String> heard = new ArrayList<>();
		manager.addGenerationListener(listener(heard, "m"));
		// Two dimensions and a simulation experiment produce a single before/after pair on the
		// model element itself, with three code places.
		manager.generate(List.of(model.add(model.getDimensions(), new OMDimension().setName("A")),
				model.add(model.getSimulationExperiments(), new OMSimulationExperiment().setName("Sim")),
				model.add(model.getDimensions(), new OMDimension().setName("B"))));
		// The model's source is absent before and present after, so this call created it.
		assertEquals(List.of("m before " + model.getName() + " MODE_BUILD false 3", "m after " + model.getName() + " MODE_BUILD true 3"), heard);
		// None of these elements writes model.properties.
		assertFalse(Files.exists(generated(model, "model.properties")));
		// Each write of model.properties is a change of the workspace of its own.
		List<IResourceDelta> writes = new ArrayList<>();
		// findMember returns null for changes that do not touch model.properties; those are
		// removed after generation.
		IResourceChangeListener counter = event -> writes.add(event.getDelta().findMember(IPath.fromOSString(model.getName() + "/src/m/model.properties")));
		ResourcesPlugin.getWorkspace().addResourceChangeListener(counter, IResourceChangeEvent.POST_CHANGE);
		// Two agents and the database in one call must write model.properties exactly once, not
		// once per element.
		manager.generate(List.of(agent(model, "Main"), agent(model, "Other"), model.getDatabase()));
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(counter);
		writes.removeIf(Objects::isNull);
		assertEquals(1, writes.size());
		// The second agent's source is still written in that same call.
		assertTrue(Files.exists(generated(model, "Other.java")));
	}

	@Test
	void staticListenersHearAfterInstanceListenersUntilRemoved() throws Exception {
		OMModel model = model();
		// The code holds a non-ASCII character to check the encoding of the written file.
		OMJavaClass helper = model.add(model.getJavaClasses(), new OMJavaClass().setCode("class Helper { char c = 'ü'; }").setName("Helper"));
		SourceManager manager = manager(model, GenerationMode.MODE_DEVELOPMENT);
		List<String> heard = new ArrayList<>();
		manager.addGenerationListener(listener(heard, "instance"));
		IGenerationListener statics = listener(heard, "static");
		// Registered on SourceManager itself rather than on this manager.
		SourceManager.addStaticGenerationListener(statics);
		manager.generateJavaClassSource(helper);
		SourceManager.removeStaticGenerationListener(statics);
		manager.generateJavaClassSource(helper);
		// For each event the instance listener hears first, then the static one. After removal
		// only the instance listener hears, and the second run finds the file already present.
		assertEquals(List.of("instance before Helper MODE_DEVELOPMENT false 1", "static before Helper MODE_DEVELOPMENT false 1",
				"instance after Helper MODE_DEVELOPMENT true 1", "static after Helper MODE_DEVELOPMENT true 1",
				"instance before Helper MODE_DEVELOPMENT true 1", "instance after Helper MODE_DEVELOPMENT true 1"), heard);
		// Files.readString decodes UTF-8 and fails on invalid bytes, so the ü is found only if the
		// source was written in UTF-8.
		assertTrue(Files.readString(generated(model, "Helper.java")).contains("class Helper { char c = 'ü'; }"));
	}

	@Test
	void rejectsOtherEnginesAndForeignOrNullElements() {
		OMModel model = model();
		SourceManager manager = manager(model, GenerationMode.MODE_BUILD);
		// An agent tied to engine version 5 must be refused.
		OMActiveObjectClass old = agent(model, "Old").setEngineVersion("5");
		assertThrows(UnsupportedOperationException.class, () -> manager.generate(List.of(old)));
		// The refused agent leaves no SD variables in the manager's context.
		assertNull(manager.getContext().getPreprocessedSDVariables(old));
		OMModel other = model();
		OMJavaClass foreign = other.add(other.getJavaClasses(), new OMJavaClass().setName("Foreign"));
		// An element of a second model must be refused with this message.
		assertEquals("element from other model", assertThrows(IllegalArgumentException.class, () -> manager.generateJavaClassSource(foreign)).getMessage());
		// A null options list must be refused with this message.
		assertEquals("Argument must be not null", assertThrows(IllegalArgumentException.class, () -> manager.generateOptionsListSource(null)).getMessage());
	}

	@Test
	void contextShowsTopLevelObjectsUnlessAllAreRendered() {
		OMModel model = model();
		SourceManager manager = manager(model, GenerationMode.MODE_DEVELOPMENT);
		OMActiveObjectClass main = agent(model, "Main");
		OMActiveObjectClass other = agent(model, "Other");
		OMObject3D inMain = main.add(main.getPresentation(), new OMObject3D());
		OMObject3D inOther = other.add(other.getPresentation(), new OMObject3D());
		IModelGenerationContext context = manager.getContext();
		// With false, Main becomes the top-level class; its object counts as visible and Other's
		// does not.
		manager.setRenderParams(main, false);
		assertEquals(main, context.getTopLevelActiveObjectClass());
		assertTrue(context.isVisible3DObject(inMain) && !context.isVisible3DObject(inOther));
		// With true, the object in Other counts as visible too.
		manager.setRenderParams(main, true);
		assertTrue(context.isVisible3DObject(inOther));
	}
}
