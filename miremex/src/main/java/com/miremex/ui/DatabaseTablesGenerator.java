package com.miremex.ui;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.miremex.database.ModelDatabaseManager;

/**
 * Writes one class per table of a database.
 */
public class DatabaseTablesGenerator {

	/**
	 * Each table's class, named by the mapping, in the package's folder under the sources path:
	 * its table name and a field of the matching Java type per column, in column order.
	 */
	public static void generateTableClasses(Connection connection, String packageName, String genSourcesPath,
			Map<String, String> tableNameMapping) throws Exception {
		Path folder = Path.of(genSourcesPath, packageName.split("\\."));
		Files.createDirectories(folder);
		for (String table : ModelDatabaseManager.getTableNames(connection)) {
			String className = tableNameMapping.get(table);
			List<String> columns = new ArrayList<>();
			List<String> types = new ArrayList<>();
			// '_' and '%' are wildcards in the metadata's name patterns
			try (ResultSet rs = connection.getMetaData().getColumns(null, null, table.replaceAll("[_%\\\\]", "\\\\$0"), "%")) {
				while (rs.next()) {
					columns.add(rs.getString("COLUMN_NAME"));
					types.add(getJavaType(rs.getInt("DATA_TYPE")));
				}
			}
			StringBuilder code = new StringBuilder("package " + packageName + ";\n\npublic class " + className + " {\n"
					+ "\tpublic static final String TABLE_NAME = " + toLiteral(table) + ";\n\n");
			Map<String, String> fields = TableNameMapper.toJavaNames(columns, false);
			for (int i = 0; i < columns.size(); i++) {
				code.append("\tpublic " + types.get(i) + " " + fields.get(columns.get(i)) + ";\n");
			}
			Files.writeString(folder.resolve(className + ".java"), code.append("}\n"), StandardCharsets.UTF_8);
		}
	}

	private static String getJavaType(int sqlType) {
		return switch (sqlType) {
			case Types.BOOLEAN, Types.BIT -> "boolean";
			case Types.TINYINT, Types.SMALLINT, Types.INTEGER -> "int";
			case Types.BIGINT -> "long";
			case Types.REAL, Types.FLOAT, Types.DOUBLE -> "double";
			case Types.DECIMAL, Types.NUMERIC -> "java.math.BigDecimal";
			case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.CLOB -> "String";
			case Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE -> "java.util.Date";
			default -> "Object";
		};
	}

	/**
	 * The text as a Java string literal.
	 */
	static String toLiteral(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
