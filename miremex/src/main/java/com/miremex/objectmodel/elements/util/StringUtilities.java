package com.miremex.objectmodel.elements.util;

public class StringUtilities {

	/**
	 * True when the text holds anything besides white space and comments.
	 */
	public static boolean containsCode(String text) {
		return text != null && !text.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\\n]*", "").isBlank();
	}

	public static String toLowerCaseFirstLetter(String s) {
		return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	public static int indexOfIgnoreCase(String s, String part) {
		return s.toLowerCase().indexOf(part.toLowerCase());
	}
}
