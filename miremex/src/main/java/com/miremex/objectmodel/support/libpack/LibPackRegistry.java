package com.miremex.objectmodel.support.libpack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.support.ExportType;

/**
 * The library packs installed with the program: one folder of jars per pack, inside the folder
 * that the setting "miremex.libpacks" names (none when it is not set).
 */
public class LibPackRegistry {
	private static final LibPackRegistry INSTANCE = new LibPackRegistry();

	public static LibPackRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Every pack's jars, in the order of their paths. Each pack is exported whole, so the model,
	 * export type and flag do not narrow the list.
	 */
	public List<Path> getJars(OMModel model, ExportType exportType, boolean withDependencies) {
		String folder = System.getProperty("miremex.libpacks");
		if (folder == null || !Files.isDirectory(Path.of(folder))) {
			return List.of();
		}
		Path root = Path.of(folder);
		try (Stream<Path> files = Files.walk(root, 2)) {
			return files.filter(f -> root.relativize(f).getNameCount() == 2 && f.toString().endsWith(".jar"))
					.sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The jar's path inside the export: lib/&lt;pack&gt;/&lt;jar&gt;.
	 */
	public static String getExportedJarPath(Path jar) {
		return "lib/" + jar.getParent().getFileName() + "/" + jar.getFileName();
	}
}
