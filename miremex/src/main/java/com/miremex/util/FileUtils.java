package com.miremex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.miremex.objectmodel.elements.OMModel;

public class FileUtils {

	/**
	 * Writes to a stream.
	 */
	public interface StreamWriter {
		void write(OutputStream out) throws IOException;
	}

	/**
	 * An absolute name stays as it is; a relative one is taken from the model folder.
	 */
	public static String makeAbsoluteFileName(String fileName, OMModel model) {
		File file = new File(fileName);
		return file.isAbsolute() ? fileName : new File(model.getModelFolder(), fileName).getAbsolutePath();
	}

	/**
	 * "material=#rrggbb" per entry of the colour table, in name order, joined by ';'; empty for
	 * the file's own colours.
	 */
	public static String getColorMappingString(Map<String, Integer> colorTable) {
		return new TreeMap<>(colorTable).entrySet().stream()
				.map(e -> String.format("%s=#%06x", e.getKey(), e.getValue() & 0xffffff))
				.collect(Collectors.joining(";"));
	}

	/**
	 * Copies a file to the given place, creating its folder; the target comes first.
	 */
	public static void copyFile(File to, File from) throws IOException {
		Files.createDirectories(to.getAbsoluteFile().getParentFile().toPath());
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * What the writer writes, to be read back.
	 */
	public static InputStream getInputStream(StreamWriter writer) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.write(out);
		return new ByteArrayInputStream(out.toByteArray());
	}
}
