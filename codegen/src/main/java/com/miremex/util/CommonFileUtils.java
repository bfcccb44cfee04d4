package com.miremex.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Folder operations on disk.
 */
public class CommonFileUtils {

	/**
	 * Deletes the folder with all it holds.
	 */
	public static void deleteDirectory(File directory) throws IOException {
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(directory.toPath())) {
			paths = walk.sorted(Comparator.reverseOrder()).toList();
		}
		for (Path path : paths) {
			Files.delete(path);
		}
	}

	/**
	 * Deletes the folder with all it holds when it is there; a failure is thrown unchecked.
	 */
	public static void deleteDirectoryIfExists(Path directory) {
		if (Files.exists(directory)) {
			try {
				deleteDirectory(directory.toFile());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
