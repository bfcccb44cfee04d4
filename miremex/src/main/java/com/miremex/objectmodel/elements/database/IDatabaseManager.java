/*
 * Declares the three calls that check whether a model uses a database, connect to it and shut it
 * down; each may throw any exception.
 */
package com.miremex.objectmodel.elements.database;

import java.sql.Connection;

import com.miremex.objectmodel.elements.OMModel;

/**
 * Reaches the database of a model.
 */
public interface IDatabaseManager {

	boolean isDatabaseUsed(OMModel model) throws Exception;

	Connection getConnection(OMModel model) throws Exception;

	void shutdownIfExists(OMModel model) throws Exception;
}
