package com.miremex.objectmodel.elements;

import com.miremex.objectmodel.elements.database.IDatabaseManager;

/**
 * What the workspace offers a model.
 */
public class WorkspaceContext {

	public static WorkspaceContext getFor(OMModel model) {
		return new WorkspaceContext();
	}

	public IDatabaseManager getDatabaseManager() {
		throw new UnsupportedOperationException("database not available yet");
	}
}
