package com.miremex.engine.presentation;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * What a generated model is launched with: here, the files it loads.
 */
public class LaunchConfiguration {

	/**
	 * A file the model loads: its format and where it is found.
	 */
	public record ResourceFile(FileFormat kind, String url) {
	}

	/**
	 * The formats of resource files, each known by its file name extensions.
	 */
	public enum FileFormat {
		FBX("fbx"), WAVEFRONT("obj"), WAVEFRONT_MAT("mtl"), HDR("hdr"), COLLADA("dae"), GLTF("gltf", "glb"),
		IMAGE("png", "jpg", "jpeg", "gif", "bmp"), SVG("svg");

		private final List<String> extensions;

		FileFormat(String... extensions) {
			this.extensions = Arrays.asList(extensions);
		}

		/**
		 * The format of a file by its extension, in any case; null when it is not known.
		 */
		public static FileFormat getFileFormat(String fileName) {
			String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
			return Arrays.stream(values()).filter(f -> f.extensions.contains(extension)).findFirst().orElse(null);
		}
	}
}
