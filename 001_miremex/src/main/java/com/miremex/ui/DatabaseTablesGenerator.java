package com.miremex.ui;

import java.sql.Connection;
import java.util.Map;

/**
 * Writes one class per table of a database.
 */
public class DatabaseTablesGenerator {

	public static void generateTableClasses(Connection connection, String packageName, String genSourcesPath,
			Map<String, String> tableNameMapping) throws Exception {
		throw new UnsupportedOperationException();
	}
}
