/*
 * Builds a sample agent class, a Truck that extends a Vehicle with parameters, functions, an
 * embedded object and ports, and renders it to HTML with HtmlDocBuilder. The tests then find
 * expected fragments one after another with assertInOrder and check that some members never
 * appear. A second test renders the same class in Russian wording with name-based labels, and also
 * renders an empty class.
 */
package com.miremex.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.javatuples.Pair;
import org.junit.jupiter.api.Test;

import com.miremex.objectmodel.elements.AccessTypeEnum;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMCodeValue;
import com.miremex.objectmodel.elements.OMMethodArgument;
import com.miremex.objectmodel.elements.graphical.OMEmbeddedObject;
import com.miremex.objectmodel.elements.graphical.OMFunction;
import com.miremex.objectmodel.elements.graphical.ports.OMPort;
import com.miremex.objectmodel.elements.graphical.variables.DelimeterType;
import com.miremex.objectmodel.elements.graphical.variables.ModificatorEnum;
import com.miremex.objectmodel.elements.graphical.variables.OMHideCondition;
import com.miremex.objectmodel.elements.graphical.variables.OMParameter;
import com.miremex.objectmodel.elements.graphical.variables.OMPredefParamValue;
import com.miremex.objectmodel.elements.graphical.variables.OperationEnum;
import com.miremex.objectmodel.elements.references.OMReference;

class HtmlDocBuilderTest {

	/**
	 * Adds the parameter to the class and labels its editor with the name's first letter
	 * upper-cased, so "wheels" becomes "Wheels"; the assertions look for these labels in dt
	 * elements.
	 */
	private static OMParameter param(OMActiveObjectClass aoc, String name, ModificatorEnum modificator, String description) {
		OMParameter p = aoc.add(aoc.getParameters(), new OMParameter().setName(name)).setModificator(modificator).setDescription(description);
		p.getParamEditor().setLabel(Character.toUpperCase(name.charAt(0)) + name.substring(1));
		return p;
	}

	/**
	 * The description is the name plus " it.", so "drive" gives "drive it.", which the first test
	 * expects after the function's signature.
	 */
	private static OMFunction function(OMActiveObjectClass aoc, String name, AccessTypeEnum access) {
		return aoc.add(aoc.getFunctions(), new OMFunction().setName(name)).setAccess(access).setDescription(name + " it.");
	}

	/** A Truck extends a Vehicle; "truck" is a checked order of fragments in the document. */
	private static OMActiveObjectClass truck() {
		// The assertions expect Vehicle's static "wheels" and public "honk" to appear in the Truck
		// document as inherited members.
		OMActiveObjectClass vehicle = new OMActiveObjectClass().setName("Vehicle");
		param(vehicle, "wheels", ModificatorEnum.STATIC, "Wheels.");
		function(vehicle, "honk", AccessTypeEnum.publicAccess);
		// The first test expects the newline to become a paragraph break and "Vehicle" to become a
		// link through the pattern passed to generate.
		OMActiveObjectClass truck = new OMActiveObjectClass().setDescription("A Truck is a Vehicle.\nIt drives.").setName("Truck");
		truck.setExtendsReference(new OMReference<>(vehicle));
		OMParameter mode = param(truck, "mode", ModificatorEnum.STATIC, "The mode.");
		// Only "1" and "Truck.SLOW" are expected under valid values, so "self." is shown as the
		// class name and the value with no code is not listed.
		mode.getParamEditor().getPredefParamValues().add(new OMPredefParamValue("Fast", new OMCodeValue("1")));
		mode.getParamEditor().getPredefParamValues().add(new OMPredefParamValue("Slow", new OMCodeValue("self.SLOW")));
		mode.getParamEditor().getPredefParamValues().add(new OMPredefParamValue("Unset", null));
		// Load is hidden when mode is not "1"; the test expects this as "applies only if the Fast
		// option is set", since Fast is the value whose code is "1".
		param(truck, "load", ModificatorEnum.DYNAMIC, "Grows with mode.").getParamEditor().getHideConditionsTree().getConditions()
				.add(new OMHideCondition(mode, OperationEnum.NOT_EQUALS, new OMCodeValue("1")));
		// Excluded from the build, so neither "Hidden" nor its section name "Other" may appear
		// anywhere in the document.
		param(truck, "hidden", ModificatorEnum.STATIC, null).setExcludeFromBuild(true).getParamEditor()
				.setDelimeterType(DelimeterType.SEPARATE_SECTION).setStartSectionWithName("Other");
		// The section named "3D ANIMATION" is expected under the heading "Animation", with Color
		// and then Shape after it.
		param(truck, "color", ModificatorEnum.STATIC, "Paint.").getParamEditor().setDelimeterType(DelimeterType.SEPARATE_SECTION)
				.setStartSectionWithName("3D ANIMATION");
		// With no description, the test expects the "_____TODO_____" placeholder after Shape.
		param(truck, "shape", ModificatorEnum.STATIC, null);
		// An action is expected under "Actions", tagged "[code]", with its argument listed as a
		// local variable.
		param(truck, "onArrive", ModificatorEnum.ACTION, "Called on arrival.").getArguments().add(new OMMethodArgument("Agent", "agent"));
		// The test only checks that Cost comes after Load and before the inherited Wheels.
		param(truck, "cost", ModificatorEnum.STATIC, "Cost.").getParamEditor().setDelimeterType(DelimeterType.SEPARATE_SECTION)
				.setStartSectionWithName("Economy");
		// The arguments keep their order in the expected signature "double drive(int n, double
		// speed)".
		function(truck, "drive", AccessTypeEnum.publicAccess).setReturnType("double").getArguments().addAll(
				List.of(new OMMethodArgument("int", "n"), new OMMethodArgument("double", "speed")));
		// The private "secret", "toString" and the function with a custom modifier are all
		// expected to be absent.
		function(truck, "secret", AccessTypeEnum.privateAccess);
		function(truck, "toString", AccessTypeEnum.publicAccess);
		function(truck, "internal", AccessTypeEnum.publicAccess).setCustomModifierCode("@MireMexInternal");
		// The test expects this reference to link to "../_ProcessModeling/Engine.html".
		truck.add(truck.getEmbeddedObjects(), new OMEmbeddedObject().setName("engine")).setDescription("Its engine.")
				.setAocReference(new OMReference<>("Engine", null));
		// The test expects "in" and "out" to show the standard input and output port texts instead
		// of their own description, while "side" keeps "Own text.".
		for (String port : new String[] { "in", "out", "side" }) {
			truck.add(truck.getPorts(), new OMPort().setName(port)).setDescription("Own text.");
		}
		return truck;
	}

	/**
	 * Each part is searched from the end of the previous match, so parts must appear in order and
	 * cannot overlap; in "abb", "ab" ends at 2, and "b" is then found at 2.
	 */
	private static void assertInOrder(String doc, String... parts) {
		int at = 0;
		for (String part : parts) {
			int found = doc.indexOf(part, at);
			assertTrue(found >= 0, "missing after " + at + ": " + part + "\n" + doc);
			at = found + part.length();
		}
	}

	@Test
	void documentsAnAgentClassWithItsInheritedMembers() {
		String doc = HtmlDocBuilder.withSeparator("\n").generate(truck(),
				List.of(new Pair<>(Pattern.compile("\\b(Vehicle)\\b"), "../Vehicles/")));
		assertInOrder(doc, "<title>Truck</title>", "<h1><span lang=\"EN-US\">Truck</span></h1>", "src=\"images/truck.png\"",
				"A <span style=\"font-weight: bold;\">Truck</span> is a <a href=\"../Vehicles/Vehicle.html\"><span style=\"font-weight: bold;\">Vehicle</span></a>.</p>\r\n\r\n<p>It drives.",
				"<h3>Parameters</h3>",
				"<dt>Mode</dt>", "Syntax:</span>&nbsp;<span class=\"codeline\">double mode", "set_</span><span class=\"codeline\">mode",
				"Valid values: </span><span class=\"codeline\">1</span>;&nbsp;<span class=\"codeline\">Truck.SLOW</span></br>",
				"<dt>Load <span style=\"color: rgb(51, 204, 0);\">[dynamic]</span></dt>",
				"[Visible and applies only if the&nbsp;<span style=\"font-style: italic; font-weight: bold;\">Fast</span>\noption is&nbsp;set] ",
				"Grows with <span style=\"font-style: italic; font-weight: bold;\">Mode</span>.",
				"Type of value:&nbsp;</span><span class=\"codeline\">double</span><br>",
				"<dt>Cost</dt>", "<dt>Wheels</dt>",
				"<dt><big>Animation</big></dt>", "<dt>Color</dt>", "<dt>Shape</dt>", "_____TODO_____",
				"<dt><big>Actions</big></dt>", "<dt>OnArrive <span style=\"color: rgb(102, 102, 204);\">[code]</span></dt>",
				"Local variable:</span>\n&nbsp;<span class=\"codeline\">Agent agent</span> - the agent<br>", "</dl>",
				"<h3>Functions", "double drive(int n, double speed)</span> - drive it.</p>", "void honk()</span> - honk it.</p>",
				"<h3>Internal blocks</h3>", "<a href=\"../_ProcessModeling/Engine.html\">Engine</a> engine</dt>\n\n  <dd>Its engine.</dd>",
				"<h3>Ports</h3>", "<dt>in</dt>\n\n  <dd>The input port.</dd>", "<dt>out</dt>\n\n  <dd>The output port.</dd>",
				"<dt>side</dt>\n\n  <dd>Own text.</dd>", "</body>\n</html>\n");
		// contains is case-sensitive and scans the whole document.
		for (String absent : new String[] { "Hidden", "secret", "toString", "internal", "Other" }) {
			assertFalse(doc.contains(absent), absent);
		}
	}

	@Test
	void russianWordingAndEmptySectionsTakenBack() {
		// With labels taken from the raw names, the test expects lowercase "load" and Russian
		// headings.
		String doc = HtmlDocBuilder.withSeparator("\n").generateDocument(truck(), List.of(), p -> p.getName(), v -> v.getName(), false);
		assertInOrder(doc, "<h3>Параметры</h3>", "<dt>load <span style=\"color: rgb(51, 204, 0);\">[динамический]</span>",
				"[Параметр виден, если выбрана опция", "Тип значения", "Анимация", "Действия", "[код]", "Локальная переменная",
				"<h3>Функции", "<h3>Внутренние блоки</h3>", "<h3>Порты</h3>", "Входной порт.", "Выходной порт.");

		// The empty class is expected to keep the placeholder and an empty Parameters list, and to
		// drop every other section.
		String empty = HtmlDocBuilder.withSeparator("\n").generate(new OMActiveObjectClass().setName("Empty"), List.of());
		assertInOrder(empty, "<p>_____TODO_____</p>", "<h3>Parameters</h3>\n\n<dl class=\"params\">\n\n\n</dl>\n\n\n</body>");
		for (String absent : new String[] { "<big>", "Functions", "Internal blocks", "Ports" }) {
			assertFalse(empty.contains(absent), absent);
		}
	}
}
