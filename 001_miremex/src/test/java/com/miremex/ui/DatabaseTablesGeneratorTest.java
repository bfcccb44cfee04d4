package com.miremex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.WorkspaceContext;
import com.miremex.objectmodel.elements.database.IDatabaseManager;

class DatabaseTablesGeneratorTest {
	private final IDatabaseManager manager = WorkspaceContext.getFor(null).getDatabaseManager();
	@TempDir
	Path folder;
	private OMModel model;

	@BeforeAll
	static void pickPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("miremex.database.port", String.valueOf(socket.getLocalPort()));
		}
	}

	private Connection database(String... statements) throws Exception {
		model = new OMModel().setModelFolder(folder.toString()).setName("tables");
		Connection connection = manager.getConnection(model);
		try (Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
		return connection;
	}

	@AfterEach
	void shutdown() throws Exception {
		manager.shutdownIfExists(model);
	}

	@Test
	void tableNamesBecomeValidDistinctClassNames() throws Exception {
		database("CREATE TABLE order_items(id INT)", "CREATE TABLE \"order items\"(id INT)",
				"CREATE TABLE \"Order-Items\"(id INT)", "CREATE TABLE \"1st\"(id INT)", "CREATE TABLE \"%\"(id INT)");
		assertEquals(Map.of("ORDER_ITEMS", "OrderItems", "Order-Items", "OrderItems2", "order items", "OrderItems3",
				"1st", "T1st", "%", "T"), TableNameMapper.createMapping(model.getDatabase()));
	}

	@Test
	void tableClassesHaveATypedFieldPerColumn() throws Exception {
		Connection connection = database(
				"CREATE TABLE order_items(id INT, \"class\" VARCHAR(9), price DECIMAL(9, 2), \"größe\" DOUBLE, "
						+ "\"created at\" TIMESTAMP, ok BOOLEAN, n BIGINT, data BLOB)",
				"CREATE TABLE orderXitems(other INT)");
		DatabaseTablesGenerator.generateTableClasses(connection, "m.tables_al", folder.toString(),
				Map.of("ORDER_ITEMS", "Items", "ORDERXITEMS", "Other"));
		assertEquals("""
				package m.tables_al;

				public class Items {
					public static final String TABLE_NAME = "ORDER_ITEMS";

					public int id;
					public String tclass;
					public java.math.BigDecimal price;
					public double größe;
					public java.util.Date createdAt;
					public boolean ok;
					public long n;
					public Object data;
				}
				""", Files.readString(folder.resolve("m/tables_al/Items.java"), StandardCharsets.UTF_8));
		assertEquals(true, Files.exists(folder.resolve("m/tables_al/Other.java")));
	}
}
