package com.miremex.ui;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.lang.model.SourceVersion;

import com.miremex.database.ModelDatabaseManager;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.WorkspaceContext;
import com.miremex.objectmodel.elements.database.OMMireMexDatabase;
import com.miremex.objectmodel.elements.util.StringUtilities;

/**
 * Gives each table of the model's database a Java class name.
 */
public class TableNameMapper {

	public static Map<String, String> createMapping(OMMireMexDatabase database) throws Exception {
		OMModel model = database.getModel();
		return toJavaNames(ModelDatabaseManager.getTableNames(
				WorkspaceContext.getFor(model).getDatabaseManager().getConnection(model)), true);
	}

	/**
	 * Each name to a valid Java name, distinct from the others also when case is ignored (a
	 * class name is a file name): its runs of letters and digits joined, each capitalized, the
	 * first lower-case for a field name; "T" or "t" goes before one that would start with a digit,
	 * be empty or be a keyword, and a number after one already given.
	 */
	static Map<String, String> toJavaNames(List<String> names, boolean className) {
		Map<String, String> javaNames = new LinkedHashMap<>();
		Set<String> used = new HashSet<>();
		for (String name : names) {
			String javaName = Arrays.stream(name.split("[^\\p{L}\\p{Nd}]+"))
					.filter(part -> !part.isEmpty())
					.map(part -> part.substring(0, 1).toUpperCase() + part.substring(1).toLowerCase())
					.collect(Collectors.joining());
			if (!className) {
				javaName = StringUtilities.toLowerCaseFirstLetter(javaName);
			}
			if (javaName.isEmpty() || Character.isDigit(javaName.charAt(0)) || SourceVersion.isKeyword(javaName)) {
				javaName = (className ? "T" : "t") + javaName;
			}
			String unique = javaName;
			for (int i = 2; !used.add(unique.toLowerCase()); i++) {
				unique = javaName + i;
			}
			javaNames.put(name, unique);
		}
		return javaNames;
	}
}
