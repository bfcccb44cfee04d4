/*
 * Checks the launch scripts ExperimentRunScriptGenerator writes for a simulation experiment as a
 * Linux shell, macOS shell or Windows batch file. It covers their header and footer, the java
 * command line with its class path, VM and program arguments, and the Java search code each
 * verification mode adds. The generator is built with a newline separator, so expected text is
 * written with \n. One test runs a generated shell script to check that it exits with Java's
 * status.
 */
package com.miremex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miremex.codegen.modelexport.IRunBatGenerator.FileType;
import com.miremex.internal.util.ExportScriptUtils.JavaVerification;
import com.miremex.objectmodel.elements.OMClassPathEntry;
import com.miremex.objectmodel.elements.OMLibrary;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.experiment.OMExperiment;
import com.miremex.objectmodel.elements.experiment.simulation.OMSimulationExperiment;
import com.miremex.objectmodel.elements.references.OMReference;
import com.miremex.objectmodel.support.ExportType;

class ExperimentRunScriptGeneratorTest {
	private final ExperimentRunScriptGenerator generator = ExperimentRunScriptGenerator.createWithSeparator("\n");

	/**
	 * Each experiment gets its own model with package m and a maximum memory of 256, which shows
	 * up as -Xmx256m.
	 */
	private static OMExperiment experiment(String name) {
		OMModel model = new OMModel().setJavaPackageName("m");
		return model.add(model.getSimulationExperiments(), new OMSimulationExperiment().setName(name)).setMaximumMemory(256);
	}

	@Test
	void scriptsRunTheExperimentWithItsClassPath(@TempDir Path packs) throws Exception {
		Files.createDirectories(packs.resolve("pack"));
		Files.createFile(packs.resolve("pack/x.jar"));
		// A jar under pack in this folder must be appended as lib/pack/x.jar; the property is
		// cleared in the finally block so later tests don't see it.
		System.setProperty("miremex.libpacks", packs.toString());
		// The spaces around the VM arguments must not reach the command line.
		OMExperiment sim = experiment("Sim").setVmArgs(" -Da=1 ").setCommandLineArguments("run");
		OMModel model = sim.getModel();
		OMModel dep = new OMModel().setName("dep"), depOfDep = new OMModel().setName("depOfDep");
		dep.getDependencies().add(new OMReference<>(depOfDep));
		// Expected class path order is model.jar and the library as lib/a.jar. Next come the
		// dependency model and its own dependency as lib/model0.jar and lib/model1.jar, then the
		// two class path entries, then the pack jar. The reference to a missing model adds
		// nothing.
		model.getDependencies().add(new OMReference<>(new OMLibrary().setLibraryFileName("/libs/a.jar")));
		model.getDependencies().add(new OMReference<>(dep));
		model.getDependencies().add(new OMReference<>("missing", null));
		// The first entry must appear as bare classes, the second as lib/c.jar.
		model.getClassPathEntries().add(new OMClassPathEntry("/x/classes", true));
		model.getClassPathEntries().add(new OMClassPathEntry("/x/c.jar", false));
		try {
			String sh = generator.generate(ExportType.APPLICATION, FileType.LINUX_SH, JavaVerification.NO_SEARCH, sim);
			assertTrue(sh.startsWith("#!/bin/sh\n# \n# Run MireMex Experiment\n# \n"), sh);
			assertTrue(sh.contains("\n\njava -Da=1 -cp model.jar:lib/a.jar:lib/model0.jar:lib/model1.jar:classes:lib/c.jar:lib/pack/x.jar"
					+ " -Xmx256m m.Sim run $*\n"), sh);
			assertTrue(sh.endsWith("EXIT_CODE=$?\ncd \"$DIR_BACKUP_XJAL\"\nexit $EXIT_CODE\n"), sh);

			String mac = generator.generate(ExportType.APPLICATION, FileType.MAC_SH, JavaVerification.SEARCH_JAVA, sim);
			assertTrue(mac.contains("java -Xdock:name=\"MireMex Model\" -Da=1 -cp model.jar:"), mac);

			// SEARCH_JAVA_64 puts JAVA_HOME's bin first on PATH, while NO_SEARCH writes no
			// JAVA_HOME at all. Batch files join the class path with ; and pass %*.
			String bat = generator.generate(ExportType.APPLICATION, FileType.WINDOWS_BAT, JavaVerification.SEARCH_JAVA_64, sim);
			assertTrue(bat.startsWith("@echo off\nrem \nrem Run MireMex Experiment\nrem \nsetlocal enabledelayedexpansion\nchcp 65001 >nul\n"), bat);
			assertTrue(bat.contains("set PATH=!JAVA_HOME!\\bin;!PATH!"), bat);
			assertTrue(bat.contains("java %OPTIONS_XJAL% -Da=1 -cp model.jar;lib/a.jar;lib/model0.jar;lib/model1.jar;classes;lib/c.jar;lib/pack/x.jar"
					+ " -Xmx256m m.Sim run %*\n"), bat);
			assertTrue(bat.endsWith("@cd /D \"%DIR_BACKUP_XJAL%\"\n"), bat);
			assertFalse(generator.generate(ExportType.APPLICATION, FileType.WINDOWS_BAT, JavaVerification.NO_SEARCH, sim).contains("JAVA_HOME"));
		} finally {
			System.clearProperty("miremex.libpacks");
		}
	}

	@Test
	void blankArgumentsAreLeftOutAndNoExperimentIsRefused() {
		// Blank VM arguments and no program arguments leave nothing between java and -cp, and
		// nothing but $* after the class name.
		String sh = generator.generate(ExportType.APPLICATION, FileType.LINUX_SH, JavaVerification.NO_SEARCH, experiment("Sim").setVmArgs("  "));
		assertTrue(sh.contains("\njava -cp model.jar -Xmx256m m.Sim $*\n"), sh);
		assertThrows(IllegalArgumentException.class, () -> generator.generate(ExportType.APPLICATION, FileType.LINUX_SH, JavaVerification.NO_SEARCH, null));
	}

	@Test
	void shellScriptExitsWithJavasStatus(@TempDir Path dir) throws Exception {
		Path script = dir.resolve("run.sh");
		// The folder holds no model.jar, so java cannot start m.Missing and the script must exit
		// non-zero. Output goes to out.txt and is shown if the assertion fails.
		Files.writeString(script, generator.generate(ExportType.APPLICATION, FileType.LINUX_SH, JavaVerification.NO_SEARCH, experiment("Missing")));
		Process p = new ProcessBuilder("sh", script.toString()).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile()).start();
		assertNotEquals(0, p.waitFor(), Files.readString(dir.resolve("out.txt")));
		// The batch charset's code page must be 65001, the value its chcp line sets.
		assertEquals("65001", com.miremex.internal.util.ExportScriptUtils.getCodePage(FileType.WINDOWS_BAT.getCharset()));
	}
}
