package com.miremex.objectmodel.support;

/**
 * Where an exported model runs.
 */
public enum ExportType {
	APPLICATION, CLOUD
}
