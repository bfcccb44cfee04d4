package com.miremex.preferences;

import java.util.Properties;

/**
 * The IDE's settings: each key has its default until a value is set.
 */
public class MireMexPreferences {
	private static final PreferenceStore STORE = new PreferenceStore();

	public static PreferenceStore getPreferenceStore() {
		return STORE;
	}

	/**
	 * Values by key, over the defaults.
	 */
	public static class PreferenceStore {
		private final Properties defaults = new Properties();
		private final Properties values = new Properties(defaults);

		PreferenceStore() {
			// A CAD drawing with at least this many elements also gets a PNG; 0 turns the PNG off.
			defaults.setProperty("MireMex.CadToSvgMaximumElementsCount", "10000");
		}

		/**
		 * The value of the key, 0 when it has none.
		 */
		public long getLong(String key) {
			return Long.parseLong(values.getProperty(key, "0"));
		}

		public void setValue(String key, long value) {
			values.setProperty(key, Long.toString(value));
		}
	}
}
