package com.miremex.database;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.database.IDatabaseManager;

/**
 * Reaches each model's database, the HSQLDB file database "database/db" in the model folder,
 * through the database server under the model's name. One connection is kept per open database
 * until it is shut down.
 */
public class ModelDatabaseManager implements IDatabaseManager {
	private final Map<String, Connection> connections = new HashMap<>();

	@Override
	public boolean isDatabaseUsed(OMModel model) throws Exception {
		return Files.exists(getDatabasePath(model).resolveSibling("db.properties"))
				&& !getTableNames(getConnection(model)).isEmpty();
	}

	@Override
	public synchronized Connection getConnection(OMModel model) throws Exception {
		String path = getDatabasePath(model).toString();
		Connection connection = connections.get(path);
		if (connection == null) {
			connection = MireMexDatabaseServer.connect(model.getName(), path);
			connections.put(path, connection);
		}
		return connection;
	}

	@Override
	public synchronized void shutdownIfExists(OMModel model) throws Exception {
		Connection connection = connections.remove(getDatabasePath(model).toString());
		if (connection != null) {
			try (connection; Statement statement = connection.createStatement()) {
				statement.execute("SHUTDOWN");
			}
		}
	}

	public static Path getDatabasePath(OMModel model) {
		return Path.of(model.getModelFolder(), "database", "db");
	}

	/**
	 * The names of the database's own tables, without the system ones.
	 */
	public static List<String> getTableNames(Connection connection) throws Exception {
		List<String> names = new ArrayList<>();
		try (ResultSet tables = connection.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
			while (tables.next()) {
				names.add(tables.getString("TABLE_NAME"));
			}
		}
		return names;
	}
}
