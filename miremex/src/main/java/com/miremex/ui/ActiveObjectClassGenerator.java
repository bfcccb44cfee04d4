/*
 * Builds the Java source of one agent class as a string, adding each member through the inherited
 * writeHead and writeMember. Sections come in a fixed order: non-dynamic parameters, embedded
 * agents, visible 3D objects, system-dynamics variables, functions, then the closing brace. The
 * field and method helpers turn default code, arguments and body code into tab-indented Java.
 */
package com.miremex.ui;

import java.util.List;
import java.util.stream.Collectors;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.AccessTypeEnum;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMMethodArgument;
import com.miremex.objectmodel.elements.graphical.OMEmbeddedObject;
import com.miremex.objectmodel.elements.graphical.OMFunction;
import com.miremex.objectmodel.elements.graphical.markup.OMLevel;
import com.miremex.objectmodel.elements.graphical.shapes.OMGroup;
import com.miremex.objectmodel.elements.graphical.shapes.OMObject3D;
import com.miremex.objectmodel.elements.graphical.variables.ModificatorEnum;
import com.miremex.objectmodel.elements.graphical.variables.OMParameter;
import com.miremex.objectmodel.elements.util.ModelUtilities;

/**
 * Writes an agent class: its parameters, embedded agents, visible 3D objects, system-dynamics
 * variables and functions. Parameters excluded from build are left out.
 */
public class ActiveObjectClassGenerator extends ElementGenerator {

	public String generate(OMActiveObjectClass element, List<ICodePlace> markups, IModelGenerationContext context) {
		// Uses the extends reference's name only when that reference has resolved; otherwise the
		// class extends Agent.
		String superClass = ModelUtilities.isAOCExtendsAOC(element) ? element.getExtendsReference().getElementName() : "Agent";
		StringBuilder code = writeHead(element, "public class " + element.getName() + " extends " + superClass + " {", markups);

		// DYNAMIC parameters are written with the system-dynamics variables, in their order.
		for (OMParameter p : element.getParameters()) {
			if (p.isExcludeFromBuild() || p.getModificator() == ModificatorEnum.DYNAMIC) {
				continue;
			}
			// An ACTION parameter becomes a public void method that takes the parameter's
			// arguments and uses its default code as the body, or an empty body when there is
			// none.
			if (p.getModificator() == ModificatorEnum.ACTION) {
				writeMember(code, p, method("public void " + p.getName(), p.getArguments(), ModelUtilities.isEmpty(p.getDefaultValue()) ? "" : p.getDefaultValue().getCode()), markups);
				continue;
			}
			writeMember(code, p, field(p), markups);
			// For a parameter speed of type double, this writes public void set_speed(double
			// value) { this.speed = value; }.
			writeMember(code, p, String.format("\tpublic void set_%s(%s value) {\n\t\tthis.%1$s = value;\n\t}\n\n", p.getName(), ModelUtilities.getGeneratedType(p)), markups);
		}

		for (OMEmbeddedObject e : element.getEmbeddedObjects()) {
			// Typed by the reference's element name, which is used even when the reference has not
			// resolved.
			writeMember(code, e, "\tpublic " + e.getAocReference().getElementName() + " " + e.getName() + ";\n\n", markups);
		}

		// Asking for the preprocessed object is what renders its image.
		ModelUtilities.visitChildrenDeep(element.getPresentation(), e -> e instanceof OMGroup || e instanceof OMLevel, e -> {
			// Covers 3D objects that sit directly in the presentation or inside groups and levels,
			// and only those the context reports as visible. The position and size come from the
			// preprocessed object.
			if (e instanceof OMObject3D object3D && context.isVisible3DObject(object3D)) {
				PreprocessedObject3D p = context.getPreprocessedObject3D(object3D);
				writeMember(code, e, String.format("\tpublic Object3D %s = new Object3D(\"%s\", %s, %s, %s, %s);\n\n", e.getName(),
						object3D.getFileName(), p.getX(), p.getY(), p.getWidth(), p.getHeight()), markups);
			}
		});

		// Uses the context's preprocessed list when it is not empty; an empty list falls back to
		// the DYNAMIC parameters in their declared order.
		List<OMParameter> sdVariables = context.getPreprocessedSDVariables(element).getVariables();
		if (sdVariables.isEmpty()) {
			sdVariables = element.getParameters().stream().filter(p -> p.getModificator() == ModificatorEnum.DYNAMIC).collect(Collectors.toList());
		}
		// A variable evaluates its default-value code; one without code gives its field's value.
		for (OMParameter p : sdVariables) {
			if (!p.isExcludeFromBuild()) {
				writeMember(code, p, field(p), markups);
				// For a variable stock with default code a + b, this writes public double stock()
				// { return a + b; }. Without code, the method returns the field stock.
				writeMember(code, p, String.format("\tpublic %s %s() {\n\t\treturn %s;\n\t}\n\n", ModelUtilities.getGeneratedType(p), p.getName(),
						ModelUtilities.isEmpty(p.getDefaultValue()) ? p.getName() : p.getDefaultValue().getCode()), markups);
			}
		}

		for (OMFunction f : element.getFunctions()) {
			// publicAccess becomes "public " with its trailing space before the return type;
			// defaultAccess writes no modifier.
			String access = f.getAccess() == AccessTypeEnum.defaultAccess ? "" : f.getAccess().name().replace("Access", " ");
			writeMember(code, f, method(access + f.getReturnType() + " " + f.getName(), f.getArguments(), f.getCode()), markups);
		}
		return code.append("}\n").toString();
	}

	private static String field(OMParameter p) {
		// A blank or missing default leaves the field without an initialiser, so it gets Java's
		// default value.
		String value = ModelUtilities.isEmpty(p.getDefaultValue()) ? "" : " = " + p.getDefaultValue().getCode();
		return "\tpublic " + ModelUtilities.getGeneratedType(p) + " " + p.getName() + value + ";\n\n";
	}

	private static String method(String signature, List<OMMethodArgument> arguments, String body) {
		// Arguments are joined as type-name pairs. The body is stripped and each line is indented
		// by two tabs, so an empty body gives an empty method.
		return "\t" + signature + "(" + arguments.stream().map(a -> a.getType() + " " + a.getName()).collect(Collectors.joining(", ")) + ") {\n"
				+ body.strip().lines().map(line -> "\t\t" + line + "\n").collect(Collectors.joining()) + "\t}\n\n";
	}
}
