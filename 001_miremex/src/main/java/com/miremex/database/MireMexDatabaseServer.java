package com.miremex.database;

/**
 * The database server that serves the models' databases.
 */
public class MireMexDatabaseServer {

	/**
	 * The port from the setting "miremex.database.port", 9001 when it is not set.
	 */
	public static int loadPort() {
		return Integer.getInteger("miremex.database.port", 9001);
	}
}
