/*
 * Declares the generator of an exported experiment's run script, which returns the script's text
 * for a given export type, platform, Java search mode and experiment.
 */
package com.miremex.codegen.modelexport;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import com.miremex.internal.util.ExportScriptUtils;
import com.miremex.objectmodel.elements.experiment.IExperiment;
import com.miremex.objectmodel.support.ExportType;

/**
 * Writes the script that runs an exported experiment.
 */
public interface IRunBatGenerator {

	/**
	 * Windows scripts separate paths with ";", while Linux and Mac scripts use ":"; all three are
	 * written in UTF-8.
	 */
	enum FileType {
		WINDOWS_BAT(";", StandardCharsets.UTF_8), LINUX_SH(":", StandardCharsets.UTF_8), MAC_SH(":", StandardCharsets.UTF_8);

		private final String pathSeparator;
		private final Charset charset;

		FileType(String pathSeparator, Charset charset) {
			this.pathSeparator = pathSeparator;
			this.charset = charset;
		}

		public String getPathSeparator() {
			return pathSeparator;
		}

		public Charset getCharset() {
			return charset;
		}
	}

	String generate(ExportType exportType, FileType fileType, ExportScriptUtils.JavaVerification jVerification, IExperiment experiment);
}
