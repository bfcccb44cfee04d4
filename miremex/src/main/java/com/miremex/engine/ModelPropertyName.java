/*
 * Holds, one string constant per setting, the keys under which settings go into model.properties.
 * The agent key is only a prefix, so each imported agent gets a key of its own by appending its
 * name.
 */
package com.miremex.engine;

/**
 * The keys of model.properties.
 */
public class ModelPropertyName {
	public static final String MODEL_NAME = "model.name";
	public static final String IMPORTS_MODEL = "imports.model";
	/** Followed by the agent's name. */
	public static final String IMPORTS_AGENT_ = "imports.agent.";
	/**
	 * Every key from here down to LOGGING begins with "database.".
	 */
	public static final String DATABASE_CONNECTION_MODE = "database.connection.mode";
	public static final String DATABASE_SERVER_HOST = "database.server.host";
	public static final String DATABASE_SERVER_PORT = "database.server.port";
	public static final String DATABASE_ALIAS = "database.alias";
	public static final String DB_DESCRIPTOR_CLASS = "database.descriptor.class";
	public static final String LOGGING = "database.logging";
	public static final String DEPENDENCY_FOLDERS = "dependency.folders";
	public static final String RL_EXPERIMENT = "rl.experiment";
	public static final String FILE_RESOURCES_LIST = "resources.files";
	/**
	 * The cloud list's key is the file list's key with ".cloud" added.
	 */
	public static final String CLOUD_FILE_RESOURCES_LIST = "resources.files.cloud";
}
