package com.miremex.database;

import java.sql.Connection;
import java.sql.DriverManager;

import org.hsqldb.persist.HsqlProperties;
import org.hsqldb.server.Server;

/**
 * The database server that serves the models' databases: an HSQLDB server on localhost that
 * opens a database under its alias when the first connection to it names its path.
 */
public class MireMexDatabaseServer {
	private static Server server;

	/**
	 * The port from the setting "miremex.database.port", 9001 when it is not set.
	 */
	public static int loadPort() {
		return Integer.getInteger("miremex.database.port", 9001);
	}

	/**
	 * A connection to the file database at the path, served under the alias; the server starts on
	 * the first call, so the port is read then.
	 */
	public static synchronized Connection connect(String alias, String path) throws Exception {
		if (server == null) {
			server = new Server();
			server.setLogWriter(null);
			server.setErrWriter(null);
			server.setProperties(HsqlProperties.delimitedArgPairsToProps(
					"server.remote_open=true;server.no_system_exit=true;server.daemon=true", "=", ";", null));
			server.setAddress("127.0.0.1");
			server.setPort(loadPort());
			server.start();
		}
		return DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + server.getPort() + "/" + alias
				+ ";filepath=file:" + path, "SA", "");
	}
}
