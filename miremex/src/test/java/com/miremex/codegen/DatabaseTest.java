/*
 * Tests the generation of database sources. Each test creates tables over the model's own
 * connection, then runs the source manager or the generators directly and checks the files in the
 * generated folder. A free port is picked once for the whole class.
 */
package com.miremex.codegen;

import static com.miremex.codegen.TestWorkspace.generated;
import static com.miremex.codegen.TestWorkspace.manager;
import static com.miremex.codegen.TestWorkspace.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.miremex.database.ModelDatabaseManager;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.WorkspaceContext;
import com.miremex.ui.DatabaseTablesGenerator;
import com.miremex.ui.TableNameMapper;

class DatabaseTest {
	private static String port;

	@BeforeAll
	static void pickPort() throws Exception {
		// Port 0 asks the system for any free port, which is read and then released when the
		// socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = String.valueOf(socket.getLocalPort());
		}
		// assertGenerated expects this same port in the generated model.properties.
		System.setProperty("miremex.database.port", port);
	}

	/**
	 * The model, after its database has run the statements.
	 */
	private static OMModel execute(OMModel model, String... statements) throws Exception {
		try (Statement statement = WorkspaceContext.getFor(model).getDatabaseManager().getConnection(model).createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
		return model;
	}

	private static OMModel twoTables() throws Exception {
		// The unquoted orders is stored as ORDERS, and the quoted größe keeps its case and umlaut,
		// which checks that non-ASCII column names become fields.
		return execute(model(), "CREATE TABLE orders(id INT, \"größe\" DOUBLE)", "CREATE TABLE customers(name VARCHAR(9))");
	}

	private static void assertGenerated(OMModel model) throws Exception {
		// The names are sorted because directory listing order is not fixed. Exactly these two
		// table classes must exist.
		assertEquals(List.of("Customers.java", "Orders.java"), Files.list(generated(model, "tables_al")).map(p -> p.getFileName().toString()).sorted().toList());
		assertTrue(Files.readString(generated(model, "tables_al/Orders.java"), StandardCharsets.UTF_8).contains("public double größe;"));
		assertTrue(Files.readString(generated(model, "DBDescriptor.java")).contains("{\"ORDERS\", m.tables_al.Orders.class},"));
		String properties = Files.readString(generated(model, "model.properties"));
		assertTrue(properties.contains("database.server.port=" + port) && properties.contains("database.alias=" + model.getName())
				&& properties.contains("database.descriptor.class=m.DBDescriptor"), properties);
		// A lock file beside the database would mean generation left it open.
		assertFalse(Files.exists(ModelDatabaseManager.getDatabasePath(model).resolveSibling("db.lck")), "database still open");
	}

	@Test
	void allSourcesHoldTheTablesAndTheDescriptor() throws Exception {
		OMModel model = twoTables();
		manager(model, GenerationMode.MODE_BUILD).generateAllSources();
		assertGenerated(model);
	}

	@Test
	void generatingTheDatabaseDoesTheSame() throws Exception {
		OMModel model = twoTables();
		manager(model, GenerationMode.MODE_BUILD).generate(List.of(model.getDatabase()));
		assertGenerated(model);
	}

	@Test
	void unusedDatabaseRemovesOldTablesAndWritesNothing() throws Exception {
		// The first run writes Old.java. After the table is dropped and the descriptor deleted,
		// the second run finds no tables and must remove the stale tables_al folder.
		OMModel model = execute(model(), "CREATE TABLE old(id INT)");
		SourceManager manager = manager(model, GenerationMode.MODE_DEVELOPMENT);
		manager.generate(List.of(model.getDatabase()));
		assertTrue(Files.exists(generated(model, "tables_al/Old.java")));
		execute(model, "DROP TABLE old");
		Files.delete(generated(model, "DBDescriptor.java"));
		manager.generate(List.of(model.getDatabase()));
		assertFalse(Files.exists(generated(model, "tables_al")));
		assertFalse(Files.exists(generated(model, "DBDescriptor.java")));
	}

	@Test
	void tableNamesBecomeValidDistinctClassNames() throws Exception {
		OMModel model = execute(model(), "CREATE TABLE order_items(id INT)", "CREATE TABLE \"order items\"(id INT)",
				"CREATE TABLE \"Order-Items\"(id INT)", "CREATE TABLE \"1st\"(id INT)", "CREATE TABLE \"%\"(id INT)");
		// ORDER_ITEMS, Order-Items and "order items" all join to OrderItems, so the later ones in
		// reading order get 2 and 3. "1st" starts with a digit and becomes T1st. "%" has no
		// letters or digits, which leaves it empty, so it becomes just T.
		assertEquals(Map.of("ORDER_ITEMS", "OrderItems", "Order-Items", "OrderItems2", "order items", "OrderItems3",
				"1st", "T1st", "%", "T"), TableNameMapper.createMapping(model.getDatabase()));
	}

	@Test
	void tableClassesHaveATypedFieldPerColumn() throws Exception {
		OMModel model = execute(model(), "CREATE TABLE order_items(id INT, \"class\" VARCHAR(9), price DECIMAL(9, 2), "
				+ "\"created at\" TIMESTAMP, ok BOOLEAN, n BIGINT, data BLOB)", "CREATE TABLE orderXitems(other INT)");
		Path folder = Path.of(model.getModelFolder());
		// ORDERXITEMS would match ORDER_ITEMS's column pattern if the '_' were not escaped, so
		// Items must not get the field other. The quoted class is a keyword and becomes tclass,
		// and BLOB falls back to Object.
		DatabaseTablesGenerator.generateTableClasses(WorkspaceContext.getFor(model).getDatabaseManager().getConnection(model),
				"m.tables_al", folder.toString(), Map.of("ORDER_ITEMS", "Items", "ORDERXITEMS", "Other"));
		assertEquals("""
				package m.tables_al;

				public class Items {
					public static final String TABLE_NAME = "ORDER_ITEMS";

					public int id;
					public String tclass;
					public java.math.BigDecimal price;
					public java.util.Date createdAt;
					public boolean ok;
					public long n;
					public Object data;
				}
				""", Files.readString(folder.resolve("m/tables_al/Items.java")));
	}
}
