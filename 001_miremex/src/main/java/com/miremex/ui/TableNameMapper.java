package com.miremex.ui;

import java.util.Map;

import com.miremex.objectmodel.elements.database.OMMireMexDatabase;

/**
 * Gives each table of the model's database a Java class name.
 */
public class TableNameMapper {

	public static Map<String, String> createMapping(OMMireMexDatabase database) {
		throw new UnsupportedOperationException();
	}
}
