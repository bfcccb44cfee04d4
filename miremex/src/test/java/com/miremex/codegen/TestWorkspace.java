package com.miremex.codegen;

import java.nio.file.Files;
import java.nio.file.Path;

import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.support.ModelWorkSupport;
import com.miremex.workspace.WorkspaceLauncher;

import lombok.SneakyThrows;

/**
 * Starts the Eclipse workspace once for all tests of the JVM, in a temporary folder, and stops it
 * when the JVM ends; gives each test a model in a folder of its own.
 */
public final class TestWorkspace {
	private static final Path FOLDER = start();
	private static int models;

	@SneakyThrows
	private static Path start() {
		Path folder = Files.createTempDirectory("miremex-test");
		WorkspaceLauncher.start(folder.resolve("workspace"));
		Runtime.getRuntime().addShutdownHook(new Thread(WorkspaceLauncher::stop));
		return folder;
	}

	/**
	 * A new folder for a model, named uniquely, since a model's project is named after it.
	 */
	@SneakyThrows
	public static synchronized Path folder() {
		return Files.createDirectories(FOLDER.resolve("Model" + ++models));
	}

	/**
	 * A new model named after its folder, package "m".
	 */
	public static OMModel model() {
		Path folder = folder();
		return new OMModel().setJavaPackageName("m").setModelFolder(folder.toString()).setName(folder.getFileName().toString());
	}

	public static SourceManager manager(OMModel model, GenerationMode mode) {
		return new SourceManager(model, new ModelWorkSupport(model), mode, 1);
	}

	/**
	 * A file of the model's package folder.
	 */
	public static Path generated(OMModel model, String name) {
		return Path.of(model.getModelFolder(), "src", model.getJavaPackageName().replace('.', '/'), name);
	}
}
