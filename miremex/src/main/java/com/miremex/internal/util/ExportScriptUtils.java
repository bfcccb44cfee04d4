package com.miremex.internal.util;

import java.nio.charset.Charset;
import java.util.Map;

public class ExportScriptUtils {

	/**
	 * How a Windows script finds Java: not at all, or by searching for any, a 32-bit or a 64-bit
	 * one.
	 */
	public enum JavaVerification {
		NO_SEARCH, SEARCH_JAVA, SEARCH_JAVA_32, SEARCH_JAVA_64
	}

	private static final Map<String, String> CODE_PAGES = Map.of("UTF-8", "65001", "IBM866", "866", "windows-1251", "1251",
			"windows-1252", "1252", "ISO-8859-1", "28591", "US-ASCII", "20127");

	/**
	 * The Windows code page of the charset, or null when it has none.
	 */
	public static String getCodePage(Charset charset) {
		return CODE_PAGES.get(charset.name());
	}
}
