/*
 * Calls each source generator directly with a stub generation context. It compares the Java text
 * returned, and the code places recorded, with exact or partial expectations. Each test instance
 * shares one model named Shop in package shop, and every generated file is expected to start with
 * HEAD. The stub context returns fixed 3D bounds, hides objects whose names start with hidden, and
 * returns whatever SD variable order the test last set. This lets a test switch between a
 * preprocessed and an empty order.
 */
package com.miremex.ui;

import static com.miremex.objectmodel.elements.graphical.variables.ModificatorEnum.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import com.miremex.codegen.*;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.*;
import com.miremex.objectmodel.elements.cloud.OMRunConfiguration;
import com.miremex.objectmodel.elements.dimension.OMDimension;
import com.miremex.objectmodel.elements.experiment.*;
import com.miremex.objectmodel.elements.experiment.compareruns.OMCompareRunsExperiment;
import com.miremex.objectmodel.elements.experiment.optimization.OMOptimizationExperiment;
import com.miremex.objectmodel.elements.experiment.paramvariation.OMParamVariationExperiment;
import com.miremex.objectmodel.elements.experiment.simulation.OMSimulationExperiment;
import com.miremex.objectmodel.elements.graphical.*;
import com.miremex.objectmodel.elements.graphical.shapes.*;
import com.miremex.objectmodel.elements.graphical.variables.*;
import com.miremex.objectmodel.elements.options.OMOptionsList;
import com.miremex.objectmodel.elements.references.OMReference;
import com.miremex.objectmodel.elements.resources.OMResource;

/**
 * The generators as SourceManager calls them (their mode changes nothing they write).
 */
class GeneratorsTest {
	private static final String HEAD = "package shop;\n\nimport com.miremex.engine.*;\n\n";
	private final OMModel model = (OMModel) new OMModel().setJavaPackageName("shop").setName("Shop");
	/**
	 * Code places from every generate call in a test collect here, so counts and indices add up
	 * across calls.
	 */
	private final List<ICodePlace> marks = new ArrayList<>();
	/**
	 * Reassigned by the SD test; ctx returns the current value for any agent.
	 */
	private PreprocessedSDVariables sdVariables = PreprocessedSDVariables.empty();
	/** Shows the 3D objects not named "hidden...". */
	private final IModelGenerationContext ctx = new IModelGenerationContext() {
		// Bounds 1, 2, 3, 4 for any object, written as 1.0, 2.0, 3.0, 4.0 in the source.
		public PreprocessedObject3D getPreprocessedObject3D(OMObject3D o) { return new PreprocessedObject3D(o, 1, 2, 3, 4); }
		public boolean isVisible3DObject(OMObject3D o) { return !o.getName().startsWith("hidden"); }
		public PreprocessedSDVariables getPreprocessedSDVariables(OMActiveObjectClass c) { return sdVariables; }
		public long getMode() { return 0; }
		public OMActiveObjectClass getTopLevelActiveObjectClass() { return null; }
	};

	/**
	 * Returns child itself rather than what setName returns, so callers keep its concrete type for
	 * further setters.
	 */
	private <T extends OMAbstractModelElement> T add(OMAbstractModelElement parent, List<? super T> list, T child, String name) {
		parent.add(list, child).setName(name);
		return child;
	}

	private OMActiveObjectClass agent(String name) {
		return add(model, model.getActiveObjectClasses(), new OMActiveObjectClass(), name);
	}

	private OMParameter param(OMActiveObjectClass aoc, String name, ModificatorEnum modificator, String value) {
		return add(aoc, aoc.getParameters(), new OMParameter(), name).setModificator(modificator).setDefaultValue(new OMCodeValue(value));
	}

	private <E extends OMExperiment> E experiment(E e, OMActiveObjectClass aoc) {
		// Every experiment is named X, so each expected fragment below starts with X.
		e.setActiveObjectClass(aoc).setParent(model).setName("X");
		return e;
	}

	@Test
	void agentClassWritesAndMarksItsMembers() {
		var base = agent("Base");
		var main = agent("Main").setExtendsReference(new OMReference<>(base));
		param(main, "speed", STATIC, "5");
		param(main, "rate", DYNAMIC, "speed * 2");
		// Excluded from build, so it must not appear in the output.
		param(main, "hidden", STATIC, "1").setExcludeFromBuild(true);
		add(main, main.getEmbeddedObjects(), new OMEmbeddedObject(), "truck").setAocReference(new OMReference<>(base));
		var group = add(main, main.getPresentation(), new OMGroup(), "group");
		// Nested in a group, the object still becomes a field of Main.
		add(group, group.getShapes(), new OMObject3D(), "shown").setResource(new OMResource().setFileName("truck.obj"));
		// Hidden by ctx's name rule, so no field is written for it.
		add(main, main.getPresentation(), new OMObject3D(), "hidden3D");
		add(main, main.getFunctions(), new OMFunction(), "go").setCode("speed += n;").getArguments().add(new OMMethodArgument("int", "n"));

		var code = new ActiveObjectClassGenerator().generate(main, marks, ctx);
		// Static parameters come first, each as a field plus a setter. Next come the embedded
		// object as a field of its class type and the visible 3D object. Dynamic parameters follow
		// as a field and a method returning the expression, then functions with their arguments.
		assertEquals(HEAD + "public class Main extends Base {\n"
				+ "\tpublic double speed = 5;\n\n\tpublic void set_speed(double value) {\n\t\tthis.speed = value;\n\t}\n\n"
				+ "\tpublic Base truck;\n\n"
				+ "\tpublic Object3D shown = new Object3D(\"truck.obj\", 1.0, 2.0, 3.0, 4.0);\n\n"
				+ "\tpublic double rate = speed * 2;\n\n\tpublic double rate() {\n\t\treturn speed * 2;\n\t}\n\n\tpublic void go(int n) {\n\t\tspeed += n;\n\t}\n\n}\n", code);
		assertEquals(8, marks.size());
		// Each of the eight code places must point, through its 1-based line, at a line holding
		// its element's name.
		marks.forEach(m -> assertTrue(code.lines().toList().get(m.getLine() - 1).contains(m.getElement().getName())));
	}

	@Test
	void sdVariablesComeAfterWhatTheirCodeNames() {
		var a = agent("A");
		// total names stock and flow, stock names flowRate and flow, and flow is a constant;
		// flowRate is static and onFlow an action.
		var total = param(a, "total", DYNAMIC, "stock + flow");
		var stock = param(a, "stock", DYNAMIC, "flowRate * flow");
		var flow = param(a, "flow", DYNAMIC, "2");
		param(a, "flowRate", STATIC, "total");
		param(a, "onFlow", ACTION, "total = 0;\nstock = n;").getArguments().add(new OMMethodArgument("int", "n"));
		sdVariables = new SDVariablesPreprocessor().preprocess(a);
		// Each dynamic parameter follows those its code names: flow, then stock, then total;
		// static and action parameters are left out.
		assertEquals(List.of(flow, stock, total), sdVariables.getVariables());
		var code = new ActiveObjectClassGenerator().generate(a, marks, ctx);
		// The class, extending Agent by default, writes the three in that order, each field
		// followed by its method.
		assertTrue(code.matches("(?s).*class A extends Agent \\{.*flow = 2;\\s*public double flow\\(\\).*stock = .*stock\\(\\).*total = stock.*total\\(\\).*"), code);
		assertTrue(code.contains("\tpublic void onFlow(int n) {\n\t\ttotal = 0;\n\t\tstock = n;\n\t}\n"), code);
		// Ten code places are expected for this class.
		assertEquals(10, marks.size());
		sdVariables = PreprocessedSDVariables.empty();
		code = new ActiveObjectClassGenerator().generate(a, marks, ctx);
		// With an empty order the parameters come in declaration order instead.
		assertTrue(code.matches("(?s).*total = stock.*total\\(\\).*stock = .*stock\\(\\).*flow = 2.*flow\\(\\).*"), code);

		var b = agent("B");
		// x and y name each other, so no order satisfies both; the pair comes back in declaration
		// order.
		var cycle = List.of(param(b, "x", DYNAMIC, "y + 1"), param(b, "y", DYNAMIC, "x"));
		assertEquals(cycle, new SDVariablesPreprocessor().preprocess(b).getVariables());
		// An agent without parameters gives an empty list.
		assertEquals(List.of(), new SDVariablesPreprocessor().preprocess(agent("C")).getVariables());
	}

	@Test
	void runnersExtendTheEngineTypeOfTheirKindAndCreateTheirAgent() {
		var main = agent("Main");
		var run = (OMRunConfiguration) new OMRunConfiguration().setActiveObjectClass(main).setParent(model).setName("X");
		// Map.of evaluates every generate call in argument order before forEach runs, so the
		// simulation generator's code places come first in marks. RL and custom experiments have
		// no agent, no type argument and an empty body.
		Map.of(HEAD + "public class X extends Experiment<Main> {\n\tpublic Main createRoot() {\n\t\treturn new Main();\n\t}\n\n}\n",
				new SimulationExperimentGenerator().generate(experiment(new OMSimulationExperiment(), main), marks, ctx),
				"X extends CompareRunsExperiment<Main> {", new CompareRunsExperimentGenerator().generate(experiment(new OMCompareRunsExperiment(), main), marks, ctx),
				"X extends ParamVariationExperiment<Main> {", new ParamVariationExperimentGenerator().generate(experiment(new OMParamVariationExperiment(), main), marks, ctx),
				"X extends OptimizationExperiment<Main> {\n\tpublic static final int LOG_BUFFER_LENGTH = 200;",
				new OptimizationExperimentGenerator().generate(experiment(new OMOptimizationExperiment(), main), marks, 200, ctx),
				"X extends TestExperiment<Main> {", new TestExperimentGenerator().generate(experiment(new OMTestExperiment(), main), marks, ctx),
				"X extends RLExperiment {\n}", new RLExperimentGenerator().generate(experiment(new OMRLExperiment(), null), marks, ctx),
				"X extends CustomExperiment {\n}", new CustomExperimentGenerator().generate(experiment(new OMCustomExperiment(), null), marks, ctx),
				"X extends RunConfiguration<Main> {\n\tpublic Main createRoot()", new RunConfigurationGenerator().generate(run, marks, ctx))
				.forEach((type, code) -> assertTrue(code.contains(type), code));
		assertEquals(List.of(5, 6), marks.subList(0, 2).stream().map(ICodePlace::getLine).toList());
	}

	@Test
	void modelJavaClassAndOptionsList() {
		add(model, model.getDimensions(), new OMDimension(), "Size").getItems().addAll(List.of("SMALL", "LARGE"));
		// A dimension becomes an enum nested in the model's class, with its items in list order.
		assertTrue(new ModelGenerator().generate(model, marks, ctx).contains("class Shop {\n\tpublic enum Size {\n\t\tSMALL, LARGE\n\t}\n"));
		var util = add(model, model.getJavaClasses(), new OMJavaClass(), "Util").setCode("public class Util {\n}\n");
		// A Java class's code is written after HEAD unchanged.
		assertEquals(HEAD + "public class Util {\n}\n", new JavaClassGenerator().generate(util, marks, ctx));
		var colors = add(model, model.getOptionsLists(), new OMOptionsList(), "Colors");
		colors.getOptions().addAll(List.of("RED", "GREEN"));
		// An options list becomes a top-level enum of its options.
		assertEquals(HEAD + "public enum Colors {\n\tRED, GREEN\n}\n", new OptionsListGenerator().generate(colors, marks, ctx));
	}

	@Test
	void importsWithAndWithoutContainer() {
		model.getDependencies().add(new OMReference<>(new OMModel().setJavaPackageName("lib")));
		// The reference to a missing model adds no import.
		model.getDependencies().add(new OMReference<>("gone", null));
		var a = agent("A").setImportText("import java.util.List;");
		// The engine package comes first, then each dependency's package, then the agent's own
		// import text; with no agent only the first two appear.
		assertEquals("import com.miremex.engine.*;\nimport lib.*;\nimport java.util.List;\n", ImportsCollector.INSTANCE.collectImports(model, a));
		assertEquals("import com.miremex.engine.*;\nimport lib.*;\n", ImportsCollector.INSTANCE.collectImports(model, null));
	}

	@Test
	void descriptorsEmptyAndNot() {
		var a = agent("A");
		// An agent with nothing in its presentation gives an empty map.
		assertTrue(ElementDescriptorsGenerator.generateElementDescriptors(a).isEmpty());
		add(a, a.getPresentation(), new OMGroup(), "g");
		// A group maps from its name to the simple name of its class.
		assertEquals(Map.of("g", "OMGroup"), ElementDescriptorsGenerator.generateElementDescriptors(a));
	}
}
