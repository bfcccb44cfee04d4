/*
 * Runs generation end to end on a small model built in code. main starts a workspace in a
 * temporary folder, builds the model there, and generates all sources. It then prints each
 * generated file's path with its first two lines of content and writes a run script and an HTML
 * page beside them. buildModel writes real files as well as elements, because resources point at
 * files under the model folder.
 */
package com.miremex.example;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.miremex.codegen.GenerationMode;
import com.miremex.codegen.SourceManager;
import com.miremex.codegen.modelexport.IRunBatGenerator.FileType;
import com.miremex.internal.util.ExportScriptUtils.JavaVerification;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMCodeValue;
import com.miremex.objectmodel.elements.OMJavaClass;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.dimension.OMDimension;
import com.miremex.objectmodel.elements.experiment.OMCustomExperiment;
import com.miremex.objectmodel.elements.experiment.OMRLExperiment;
import com.miremex.objectmodel.elements.experiment.OMTestExperiment;
import com.miremex.objectmodel.elements.experiment.compareruns.OMCompareRunsExperiment;
import com.miremex.objectmodel.elements.experiment.optimization.OMOptimizationExperiment;
import com.miremex.objectmodel.elements.experiment.paramvariation.OMParamVariationExperiment;
import com.miremex.objectmodel.elements.experiment.simulation.OMSimulationExperiment;
import com.miremex.objectmodel.elements.graphical.OMEmbeddedObject;
import com.miremex.objectmodel.elements.graphical.OMFunction;
import com.miremex.objectmodel.elements.graphical.shapes.OMObject3D;
import com.miremex.objectmodel.elements.graphical.variables.ModificatorEnum;
import com.miremex.objectmodel.elements.graphical.variables.OMParameter;
import com.miremex.objectmodel.elements.options.OMOptionsList;
import com.miremex.objectmodel.elements.references.OMReference;
import com.miremex.objectmodel.elements.resources.OMResource;
import com.miremex.objectmodel.elements.resources.ResourceGroupType;
import com.miremex.objectmodel.support.ExportType;
import com.miremex.objectmodel.support.ModelWorkSupport;
import com.miremex.ui.ExperimentRunScriptGenerator;
import com.miremex.ui.HtmlDocBuilder;
import com.miremex.workspace.WorkspaceLauncher;

/**
 * Generates the sources of a small model built in code into a new workspace, then writes its
 * simulation experiment's Linux run script and its agent's HTML documentation.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// A new temporary folder on each run holds both the workspace and the model, so separate
		// runs share no files.
		Path folder = Files.createTempDirectory("miremex-example");
		// Started before anything else and stopped in the finally block, so it closes even when
		// building or generation throws.
		WorkspaceLauncher.start(folder.resolve("workspace"));
		try {
			OMModel model = buildModel(folder.resolve("Example"));
			// Index 0 is Main, because buildModel adds Main before Customer.
			OMActiveObjectClass main = model.getActiveObjectClasses().get(0);
			SourceManager manager = new SourceManager(model, new ModelWorkSupport(model), GenerationMode.MODE_BUILD, System.currentTimeMillis());
			// Main is the top level agent, so its 3D object is rendered.
			manager.setRenderParams(main, false);
			manager.generateAllSources();
			// Files.walk keeps directories open, so try-with-resources closes the stream.
			try (Stream<Path> files = Files.walk(folder.resolve("Example/src"))) {
				// Sorting by path gives a stable print order, since walk order is not fixed.
				for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
					System.out.println(file);
					if (file.toString().matches(".*\\.(java|properties)")) {
						try (Stream<String> lines = Files.lines(file)) {
							// Skips blank, package, import and '#' lines, so for a properties
							// file, whose store writes '#' comment lines, the two lines shown are
							// its first entries.
							lines.filter(line -> !line.isBlank() && !line.matches("(package|import) .*|#.*")).limit(2).forEach(line -> System.out.println("    " + line));
						}
					}
				}
			}
			OMSimulationExperiment simulation = model.getSimulationExperiments().get(0);
			// Written as Example/Simulation.sh; NO_SEARCH applies because Java search concerns
			// Windows scripts.
			Path script = Files.writeString(folder.resolve("Example/" + simulation.getName() + ".sh"),
					new ExperimentRunScriptGenerator().generate(ExportType.APPLICATION, FileType.LINUX_SH, JavaVerification.NO_SEARCH, simulation));
			Path doc = Files.writeString(folder.resolve("Example/" + main.getName() + ".html"), new HtmlDocBuilder().generate(main, List.of()));
			System.out.println("Run script: " + script + "\nDocumentation: " + doc);
		} finally {
			WorkspaceLauncher.stop();
		}
	}

	/**
	 * A model named after its folder: an agent with a parameter of each modifier, a function, an
	 * embedded agent and a 3D object; an experiment of each kind; an options list, a Java class, a
	 * dimension and an image. The tests generate it too.
	 */
	public static OMModel buildModel(Path folder) throws IOException {
		// The name is the folder's last part, so a folder ending in "Example" gives a model named
		// Example.
		OMModel model = new OMModel().setName(folder.getFileName().toString());
		model.setJavaPackageName("example").setModelFolder(folder.toString());
		Files.createDirectories(folder.resolve("images"));
		// An 8 by 8 RGB image, all black since a new BufferedImage starts zeroed, written before
		// any resource refers to it.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("images/logo.png").toFile());
		// A minimal OBJ mesh of four vertices spanning 2 along x, 1 along y and 3 along z.
		Files.writeString(folder.resolve("box.obj"), "o box\nv 0 0 0\nv 2 0 0\nv 2 1 0\nv 0 1 3\n");
		model.add(model.getResources(), new OMResource().setFileName("images/logo.png").setGroupType(ResourceGroupType.IMAGE).setName("logo"));
		OMResource box = model.add(model.getResources(), new OMResource().setFileName("box.obj").setGroupType(ResourceGroupType.OBJECT_3D).setName("box"));

		// Each element goes in through add, which sets its parent, so getModel on it reaches this
		// model.
		OMActiveObjectClass main = model.add(model.getActiveObjectClasses(), new OMActiveObjectClass().setDescription("The top level agent.").setName("Main"));
		OMActiveObjectClass customer = model.add(model.getActiveObjectClasses(), new OMActiveObjectClass().setName("Customer"));
		// One parameter per modifier: this one keeps the default, DYNAMIC holds an expression and
		// ACTION a statement; each gets an editor label.
		main.add(main.getParameters(), new OMParameter().setType("int").setDefaultValue(new OMCodeValue("10")).setName("capacity")).getParamEditor().setLabel("Capacity");
		main.add(main.getParameters(), new OMParameter().setModificator(ModificatorEnum.DYNAMIC).setDefaultValue(new OMCodeValue("uniform(1, 2)")).setName("delay")).getParamEditor().setLabel("Delay");
		main.add(main.getParameters(), new OMParameter().setModificator(ModificatorEnum.ACTION).setDefaultValue(new OMCodeValue("traceln(\"arrived\");")).setName("onArrival")).getParamEditor().setLabel("On arrival");
		main.add(main.getFunctions(), new OMFunction().setReturnType("int").setCode("return capacity * 2;").setName("doubleCapacity"));
		// The embedded agent points at Customer through a reference, not by name.
		main.add(main.getEmbeddedObjects(), new OMEmbeddedObject().setAocReference(new OMReference<>(customer)).setName("customer"));
		main.add(main.getPresentation(), new OMObject3D().setId(1).setResource(box).setName("truck"));

		// Every experiment except the custom and test ones is tied to Main.
		model.add(model.getSimulationExperiments(), new OMSimulationExperiment().setActiveObjectClass(main).setName("Simulation"));
		model.add(model.getCompareRunsExperiments(), new OMCompareRunsExperiment().setActiveObjectClass(main).setName("CompareRuns"));
		model.add(model.getOptimizationExperiments(), new OMOptimizationExperiment().setActiveObjectClass(main).setName("Optimization"));
		model.add(model.getParamVariationExperiments(), new OMParamVariationExperiment().setActiveObjectClass(main).setName("ParamVariation"));
		model.add(model.getRLExperiments(), new OMRLExperiment().setActiveObjectClass(main).setName("RL"));
		model.add(model.getCustomExperiments(), new OMCustomExperiment().setName("Custom"));
		model.add(model.getTestExperiments(), new OMTestExperiment().setName("Tests"));

		// Options and dimension items are plain strings added after the element is created.
		OMOptionsList color = model.add(model.getOptionsLists(), new OMOptionsList().setName("Color"));
		color.getOptions().addAll(List.of("RED", "GREEN"));
		model.add(model.getJavaClasses(), new OMJavaClass().setCode("public class Helper {\n}").setName("Helper"));
		OMDimension region = model.add(model.getDimensions(), new OMDimension().setName("Region"));
		region.getItems().addAll(List.of("NORTH", "SOUTH"));
		return model;
	}
}
