package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMActiveObjectClass;

/**
 * Writes a class that runs the model: an experiment or the run configuration. It extends the
 * engine's type of its kind, typed by the agent class it runs and creating it when it has one.
 */
public abstract class ExperimentGenerator extends ElementGenerator {

	protected String generateClass(OMAbstractModelElement element, OMActiveObjectClass aoc, String engineType, List<ICodePlace> markups,
			String... members) {
		String typed = aoc == null ? engineType : engineType + "<" + aoc.getName() + ">";
		StringBuilder code = writeHead(element, "public class " + element.getName() + " extends " + typed + " {", markups);
		for (String member : members) {
			writeMember(code, element, member, markups);
		}
		if (aoc != null) {
			writeMember(code, element, String.format("\tpublic %s createRoot() {\n\t\treturn new %1$s();\n\t}\n\n", aoc.getName()), markups);
		}
		return code.append("}\n").toString();
	}
}
