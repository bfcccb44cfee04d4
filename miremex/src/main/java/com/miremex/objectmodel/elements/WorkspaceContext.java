package com.miremex.objectmodel.elements;

import com.miremex.database.ModelDatabaseManager;
import com.miremex.objectmodel.elements.database.IDatabaseManager;

/**
 * What the workspace offers a model.
 */
public class WorkspaceContext {
	/** One manager for all models, since it keeps the open databases' connections. */
	private static final IDatabaseManager DATABASE_MANAGER = new ModelDatabaseManager();

	public static WorkspaceContext getFor(OMModel model) {
		return new WorkspaceContext();
	}

	public IDatabaseManager getDatabaseManager() {
		return DATABASE_MANAGER;
	}
}
