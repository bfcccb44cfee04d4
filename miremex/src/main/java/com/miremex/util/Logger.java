/*
 * Sends everything to the JDK logger named com.miremex at SEVERE or INFO. The error and info
 * methods build their text with String.format and follow its rules.
 */
package com.miremex.util;

import java.util.logging.Level;

/**
 * The program's log.
 */
public class Logger {
	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.miremex");

	public static void log(Throwable t) {
		LOG.log(Level.SEVERE, t.getMessage(), t);
	}

	public static void error(String format, Object... args) {
		LOG.severe(String.format(format, args));
	}

	public static void info(String format, Object... args) {
		LOG.info(String.format(format, args));
	}
}
