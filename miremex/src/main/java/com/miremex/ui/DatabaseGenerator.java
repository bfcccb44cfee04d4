/*
 * Builds the database descriptor source: the common head, then a TABLES array with one row per
 * table holding the table name as a literal and the class written for that table.
 */
package com.miremex.ui;

import java.util.List;

import com.miremex.codegen.IModelGenerationContext;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.objectmodel.elements.database.OMMireMexDatabase;

import lombok.SneakyThrows;

/**
 * Writes the model's database descriptor: each table's name with the class that its table
 * classes' generator wrote for it.
 */
public class DatabaseGenerator extends ElementGenerator {

	@SneakyThrows
	public String generate(OMMireMexDatabase element, List<ICodePlace> markups, IModelGenerationContext context) {
		String tablesPackage = element.getModel().getJavaPackageName() + ".tables_al.";
		StringBuilder code = writeHead(element, "public class " + element.getName() + " {", markups)
				.append("\tpublic static final Object[][] TABLES = {\n");
		// The rows follow the mapping's order. createMapping reads table names over a live
		// connection and may throw a checked exception, which @SneakyThrows lets through without a
		// throws clause.
		TableNameMapper.createMapping(element).forEach((table, className) -> writeMember(code, element,
				"\t\t{" + DatabaseTablesGenerator.toLiteral(table) + ", " + tablesPackage + className + ".class},\n", markups));
		return code.append("\t};\n}\n").toString();
	}
}
