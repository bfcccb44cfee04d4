/*
 * Gathers key-value settings in a Properties object, storing booleans as "true" or "false", and
 * writes them to a stream in properties format with no comment of its own.
 */
package com.miremex.engine;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The settings a generated model reads at start: model.properties.
 */
public class ModelProperties {
	private final Properties properties = new Properties();

	public void setStringProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public void setBooleanProperty(String key, boolean value) {
		properties.setProperty(key, String.valueOf(value));
	}

	public void store(OutputStream out) throws IOException {
		properties.store(out, null);
	}
}
