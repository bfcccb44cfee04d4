/*
 * Builds the text of a launcher script that starts an experiment's generated Java model, as a
 * Windows batch file or a Linux or macOS shell script. generate checks the experiment and hands it
 * to buildScript, which first assembles a classpath from the model jar, dependent libraries,
 * numbered dependent-model jars, module classpath entries and library-pack jars. It then appends a
 * header, an optional Java search block, the java command line and a footer, each chosen by the
 * FileType. Every fixed script fragment is a final instance field built from lineSeparator during
 * construction, so a different separator has to be in the static override before the constructor
 * runs, which is what createWithSeparator arranges. Apart from these strings an instance keeps no
 * state between calls.
 */
package com.miremex.ui;

import com.miremex.codegen.modelexport.IRunBatGenerator;
import com.miremex.internal.util.ExportScriptUtils;
import com.miremex.objectmodel.elements.OMClassPathEntry;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.experiment.IExperiment;
import com.miremex.objectmodel.elements.util.DependenciesUtils;
import com.miremex.objectmodel.support.ExportType;
import com.miremex.objectmodel.support.libpack.LibPackRegistry;
import com.miremex.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ExperimentRunScriptGenerator implements IRunBatGenerator {
	
  /**
   * Null selects the platform line.separator property; createWithSeparator sets it to a value for
   * the span of one constructor call and puts null back afterwards.
   */
  protected static String lineSeparatorOverride = null;

  // The override is read by the instance field initializers, so it is only set while constructing
  public static synchronized ExperimentRunScriptGenerator createWithSeparator(String separator) {
    lineSeparatorOverride = separator;
    ExperimentRunScriptGenerator instance = new ExperimentRunScriptGenerator();
    lineSeparatorOverride = null;
    return instance;
  }
  
  /**
   * Must stay declared above the fragment fields that use it: instance initializers run in textual
   * order, and a later-declared field cannot be named by a simple name in an earlier initializer.
   */
  public final String lineSeparator = lineSeparatorOverride == null ? System.getProperties().getProperty("line.separator") : lineSeparatorOverride;

  protected final String echoOffCommand = "@echo off";
  protected final String shebang = "#!/bin/sh";
  protected final String newLine = lineSeparator;
  protected final String experimentTitle = "Run MireMex Experiment";



  /**
   * Ends with "chcp " so that buildScript can append the code page directly, followed by
   * nullRedirect.
   */
  protected final String batSetupPrefix = lineSeparator  + "setlocal enabledelayedexpansion" + lineSeparator + "chcp ";
  protected final String nullRedirect = " >nul";
  /**
   * Saves the caller's working directory in DIR_BACKUP_XJAL and switches drive and folder to the
   * script's own location (%~dp0), so the relative classpath entries resolve; the last line of
   * batFooter changes back.
   */
  protected final String batBackupDirBlock = lineSeparator + "set DIR_BACKUP_XJAL=%cd%" +
  lineSeparator + "cd /D \"%~dp0\"" + lineSeparator;

  /**
   * Search order: JAVA_HOME, then PATH, then the MireMex registry key, then the 64-bit and 32-bit
   * Java registry keys, then Program Files. The "!VAR!" forms expand only when delayed expansion
   * is on, which batSetupPrefix enables, or the setlocal line written before this block when no
   * code page is known. "goto end" jumps to the ":end" label in batFooter, so
   * that footer must follow whenever this block is emitted.
   */
  protected final String javaLocatorScript = lineSeparator +
          "rem ----------------------------------" + lineSeparator +
          lineSeparator +
          "rem echo 1.Check JAVA_HOME" + lineSeparator +
          lineSeparator +
          "if exist \"%JAVA_HOME%\\bin\\java.exe\" (" + lineSeparator +
          "	set PATH=!JAVA_HOME!\\bin;!PATH!" + lineSeparator +
          "	goto javafound" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          "rem echo 2.Check PATH" + lineSeparator +
          lineSeparator +
          "for /f %%j in (\"java.exe\") do (" + lineSeparator +
          "	set JAVA_EXE=%%~$PATH:j" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          "if defined JAVA_EXE (" + lineSeparator +
          "	goto javafound" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          "rem echo 3.Check MireMex registry" + lineSeparator +
          lineSeparator +
          "set KEY_NAME=HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\MireMex North America" + lineSeparator +
          lineSeparator +
          "FOR /F \"usebackq delims=\" %%A IN (`REG QUERY \"%KEY_NAME%\" 2^>nul`) DO (" + lineSeparator +
          "	set MIREMEX_KEY=%%A" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          "if defined MIREMEX_KEY (" + lineSeparator +
          "	FOR /F \"usebackq delims=\" %%A IN (`REG QUERY \"%MIREMEX_KEY%\" 2^>nul`) DO (" + lineSeparator +
          "		set MIREMEX_VERSION_KEY=%%A" + lineSeparator +
          "	)" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          "if defined MIREMEX_VERSION_KEY (" + lineSeparator +
          "	FOR /F \"usebackq skip=2 tokens=3*\" %%A IN (`REG QUERY \"%MIREMEX_VERSION_KEY%\" /v Location 2^>nul`) DO (" + lineSeparator +
          "		set MIREMEX_LOCATION=%%A %%B" + lineSeparator +
          "	)" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          "if exist \"%MIREMEX_LOCATION%\\jre\\bin\\java.exe\" (" + lineSeparator +
          "	set PATH=!MIREMEX_LOCATION!\\jre\\bin;!PATH!" + lineSeparator +
          "	goto javafound" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          "rem echo 4.Check java registry" + lineSeparator +
          lineSeparator +
          "set KEY_NAME=HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\Java Runtime Environment" + lineSeparator +
          "FOR /F \"usebackq skip=2 tokens=3\" %%A IN (`REG QUERY \"%KEY_NAME%\" /v CurrentVersion 2^>nul`) DO (" + lineSeparator +
          "    set JAVA_CURRENT_VERSION=%%A" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          "if defined JAVA_CURRENT_VERSION (" + lineSeparator +
          "	FOR /F \"usebackq skip=2 tokens=3*\" %%A IN (`REG QUERY \"%KEY_NAME%\\%JAVA_CURRENT_VERSION%\" /v JavaHome 2^>nul`) DO (" + lineSeparator +
          "		set JAVA_PATH=%%A %%B" + lineSeparator +
          "	)" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          "if exist \"%JAVA_PATH%\\bin\\java.exe\" (" + lineSeparator +
          "	set PATH=!JAVA_PATH!\\bin;!PATH!" + lineSeparator +
          "	goto javafound" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          "rem 32 bit" + lineSeparator +
          "set KEY_NAME=HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\JavaSoft\\Java Runtime Environment" + lineSeparator +
          "FOR /F \"usebackq skip=2 tokens=3\" %%A IN (`REG QUERY \"%KEY_NAME%\" /v CurrentVersion 2^>nul`) DO (" + lineSeparator +
          "    set JAVA_CURRENT_VERSION=%%A" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          "if defined JAVA_CURRENT_VERSION (" + lineSeparator +
          "	FOR /F \"usebackq skip=2 tokens=3*\" %%A IN (`REG QUERY \"%KEY_NAME%\\%JAVA_CURRENT_VERSION%\" /v JavaHome 2^>nul`) DO (" + lineSeparator +
          "		set JAVA_PATH=%%A %%B" + lineSeparator +
          "	)" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          "if exist \"%JAVA_PATH%\\bin\\java.exe\" (" + lineSeparator +
          "	set PATH=!JAVA_PATH!\\bin;!PATH!" + lineSeparator +
          "	goto javafound" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          "rem echo 5.Check Program Files" + lineSeparator +
          "for /f \"delims=\" %%a in ('dir \"%ProgramFiles%\\Java\\j*\" /o-d /ad /b') do (" + lineSeparator +
          "	set JAVA_PROGRAM_FILES=\"%ProgramFiles%\\Java\\%%a\"" + lineSeparator +
          "	if exist \"%ProgramFiles%\\Java\\%%a\\bin\\java.exe\" goto exitloop" + lineSeparator +
          ")" + lineSeparator +
          "for /f \"delims=\" %%a in ('dir \"%ProgramFiles(x86)%\\Java\\j*\" /o-d /ad /b') do (" + lineSeparator +
          "	set JAVA_PROGRAM_FILES=\"%ProgramFiles(x86)%\\Java\\%%a\"" + lineSeparator +
          "	if exist \"%ProgramFiles(x86)%\\Java\\%%a\\bin\\java.exe\" goto exitloop" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          ":exitloop" + lineSeparator +
          lineSeparator +
          "if defined JAVA_PROGRAM_FILES (" + lineSeparator +
          "	set PATH=!JAVA_PROGRAM_FILES!\\bin;!PATH!" + lineSeparator +
          "	goto javafound" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          "echo  Error: Java not found" + lineSeparator +
          "pause" + lineSeparator +
          "goto end" + lineSeparator +
          lineSeparator +
          ":javafound" + lineSeparator +
          lineSeparator +
          "FOR /F \"usebackq tokens=4\" %%A IN (`java -fullversion 2^>^&1`) DO (" + lineSeparator +
          "	set VERSION=%%~A" + lineSeparator +
          ")" + lineSeparator +
          lineSeparator +
          lineSeparator +
          "set AL_OMNIVERSE_CONNECTOR_PATH=%~dp0\\omniverse-connector\\MireMexOmniverseConnector.exe" + lineSeparator +
          lineSeparator +
          "echo Java version: %VERSION%" + lineSeparator +
          lineSeparator +
          "rem ---------------------------";

  /**
   * Turns echo back on, so the java command written next is shown in the console when it runs.
   */
  protected final String echoOnCommand = lineSeparator + "echo on";

  /**
   * realpath runs before the cd, so a relative SCRIPT_DIR_XJAL taken from $0 is still resolved
   * against the caller's directory; the cd then moves to the script folder for the relative
   * classpath, and the bundled browser binary is made executable.
   */
  protected final String linuxHeader = lineSeparator + "DIR_BACKUP_XJAL=$(pwd)" +
  lineSeparator + "SCRIPT_DIR_XJAL=$(dirname \"$0\")" +
  lineSeparator + "export AL_OMNIVERSE_CONNECTOR_PATH=$(realpath $SCRIPT_DIR_XJAL/omniverse-connector/MireMexOmniverseConnector)" +
  lineSeparator + "cd \"$SCRIPT_DIR_XJAL\"" +
  lineSeparator + "chmod +x chromium/chromium-linux64/chrome";

  /**
   * Unlike linuxHeader, no connector path is exported here; -print0 with xargs -0 keeps bundle
   * paths that contain spaces intact when they are made executable.
   */
  protected final String macHeader = lineSeparator + "DIR_BACKUP_XJAL=$(pwd)" +
          lineSeparator + "SCRIPT_DIR_XJAL=$(dirname \"$0\")" +
          lineSeparator + "cd \"$SCRIPT_DIR_XJAL\"" +
          lineSeparator + "find chromium/chromium-mac* -path \"*/Contents/MacOS/*\" -print0 | xargs -0 chmod +x";

  /**
   * Appended only for MAC_SH, directly after the java executable.
   */
  protected final String macDockNameOption = " -Xdock:name=\"MireMex Model\"";

  protected final String space = " ";

  protected final String classpathOption = "-cp ";

  /**
   * Together with memorySuffix this wraps the experiment's maximum memory, e.g. 2048 gives "
   * -Xmx2048m "; the trailing space separates it from the main class name.
   */
  protected final String maxMemoryOption = " -Xmx";

  protected final String memorySuffix = "m ";

  protected final String dot = ".";

  /**
   * The script's own arguments are forwarded to java after the experiment's arguments.
   */
  protected final String windowsArgs = "%*";

  protected final String unixArgs = "$*";

  /**
   * When XJAL_UseOmniversePresentation is defined the script exits with 0 before the pause check
   * and before the directory is restored. Otherwise a non-zero errorlevel from java pauses so the
   * window stays open. A failed Java search jumps to :end and skips that check.
   */
  protected final String batFooter = lineSeparator +
          "if defined XJAL_UseOmniversePresentation (" + lineSeparator +
          "	exit 0" + lineSeparator +
          ")" + lineSeparator +
          "@echo off" + lineSeparator +
          "if %ERRORLEVEL% neq 0 pause" + lineSeparator +
          ":end" + lineSeparator +
          "echo on" + lineSeparator +
          "@cd /D \"%DIR_BACKUP_XJAL%\"";

  /**
   * $? is stored before the cd, because cd would overwrite it, and the script exits with it.
   */
  protected final String shFooter = lineSeparator +
          "EXIT_CODE=$?" + lineSeparator +
          "cd \"$DIR_BACKUP_XJAL\"" + lineSeparator +
          "exit $EXIT_CODE";

  @Override
  public String generate(ExportType exportType, FileType fileType, ExportScriptUtils.JavaVerification jVerification, IExperiment experiment) {
    if (experiment == null)
      throw new IllegalArgumentException("Experiment must be not null");
    return buildScript(exportType, fileType, jVerification, experiment);
  }

  private String buildScript(ExportType exportType, FileType fileType, ExportScriptUtils.JavaVerification jVerification, IExperiment experiment) {
    // Assembled in one pass: classpath first, then header, optional Java search, command line and
    // footer.
    StringBuffer result = new StringBuffer();
    OMModel model = experiment.getModel();

		List<String> classPath = new ArrayList<String>();
		// model.jar is always the first entry, so the classpath is never empty and the model's own
		// classes are found before those in any library.
		classPath.add("model.jar");

    // Only the file name of each library is kept, under lib/, e.g. a library at dir/sub/foo.jar
    // becomes lib/foo.jar; duplicate names are not removed.
    for (String file : DependenciesUtils.getDependentLibraries(model)
        .stream()
        .map(library -> "lib/" + new File(library.getLibraryFileName()).getName())
        .collect(Collectors.toList()))
		{
			classPath.add(file);
		}
		// Only the size of this list is used: three dependent models give lib/model0.jar,
		// lib/model1.jar and lib/model2.jar.
		List<?> dependentModels = DependenciesUtils.getDependentModels(model, false);
		for (int i=0;i<dependentModels.size();i++)
			classPath.add("lib/model"+i+".jar");


    for (OMClassPathEntry cpe : DependenciesUtils.getDependentModules(model, true).stream()
        .flatMap(module -> module.getClassPathEntries().stream())
        .collect(Collectors.toList()))
    {
      // Each entry has its own try, so one entry that throws is logged and skipped while the rest
      // of the classpath is still built.
      try {
        // Folders are added by bare name, relative to the script folder; files are expected under
        // lib/.
        if (cpe.isFolder())
          classPath.add(new File(cpe.getFileName()).getName());
        else
          classPath.add("lib/" + new File(cpe.getFileName()).getName());
      } catch (Exception e) {
        Logger.log(e);
      }
    }

		// These library-pack paths are used exactly as getExportedJarPath returns them, without
		// the lib/ prefix added above.
		for (String file : LibPackRegistry.getInstance().getJars(model,exportType,true)
        .stream()
        .map(LibPackRegistry::getExportedJarPath)
        .collect(Collectors.toList()))
		{
			classPath.add(file);
		}
		// The separator comes from the file type, e.g. the entries model.jar and lib/a.jar joined
		// with ":" give "model.jar:lib/a.jar".
		String cp = classPath.stream().collect(Collectors.joining(fileType.getPathSeparator()));

    // Any FileType other than the three handled ones fails here, before any text has been written.
    switch (fileType) {
      case WINDOWS_BAT:
        result.append(echoOffCommand);
        break;
      case LINUX_SH:
      case MAC_SH:
        result.append(shebang);
        break;
      default:
        throw new IllegalStateException("fileType: " + fileType);
    }
    String commentPrefix;
    switch (fileType) {
      case WINDOWS_BAT:
        commentPrefix = "rem ";
        break;
      case LINUX_SH:
      case MAC_SH:
        commentPrefix = "# ";
        break;
      default:
        throw new IllegalStateException("fileType: " + fileType);
    }
    result.append(newLine);
    result.append(commentPrefix);
    result.append(newLine);
    result.append(commentPrefix);
    result.append(experimentTitle);
    result.append(newLine);
    // This third prefix gets no text: every header fragment appended next starts with
    // lineSeparator, so it becomes an empty comment line.
    result.append(commentPrefix);
    String javaExe = "java";
    switch (fileType) {
      case WINDOWS_BAT:
        // Null when no code page is known for the file type's charset.
        String chcpParam = ExportScriptUtils.getCodePage(fileType.getCharset());
        // setlocal and chcp are written here only when a code page is known for the charset.
        if( chcpParam != null ) {
          result.append(batSetupPrefix);
          result.append(chcpParam);
          result.append(nullRedirect);
        }
        result.append(batBackupDirBlock);
        // Only the three search modes emit the locator block; with any other mode java is started
        // by its bare name and has to be found on PATH.
        switch (jVerification) {
          case SEARCH_JAVA:
          case SEARCH_JAVA_32:
          case SEARCH_JAVA_64:
            // The locator's "!VAR!" forms need delayed expansion, also without a code page.
            if( chcpParam == null )
              result.append("setlocal enabledelayedexpansion");
            result.append(javaLocatorScript);
            break;
          default:
            break;
        }

        result.append(newLine);
        // %OPTIONS_XJAL% lets the caller's environment add JVM options; when the variable is
        // undefined it expands to nothing inside a batch file.
        javaExe = "java %OPTIONS_XJAL%";
        result.append(echoOnCommand);
        break;
      case LINUX_SH:
        result.append(linuxHeader);
        javaExe = "java";
        break;
      case MAC_SH:
      	result.append(macHeader);
        javaExe = "java";
        break;
    }
    // The two line breaks leave a blank line between the setup lines and the java command.
    result.append(newLine);
    result.append(newLine);
    result.append(javaExe);
    if (fileType == FileType.MAC_SH)
      result.append(macDockNameOption);
    result.append(space);
    // Blank or null VM arguments are skipped entirely, so no extra space is written; when present
    // they come before -cp.
    if(experiment.getVmArgs() != null && experiment.getVmArgs().trim().length() > 0) {
      result.append(experiment.getVmArgs().trim());
      result.append(space);
    }
		result.append(classpathOption);
		result.append(cp);
		// -Xmx is written after the classpath but still before the main class, so java treats it
		// as a JVM option. With package demo, experiment Main and 512 MB the command continues
		// "... -Xmx512m demo.Main".
		result.append(maxMemoryOption);
		result.append(experiment.getMaximumMemory());
		result.append(memorySuffix);
		// The main class name is the model's Java package joined to the experiment name with a
		// dot.
		result.append(model.getJavaPackageName());
		result.append(dot);
		result.append(experiment.getName());
    // Experiment arguments follow the main class, so java passes them to the program rather than
    // reading them as JVM options.
    if(experiment.getCommandLineArguments() != null && experiment.getCommandLineArguments().trim().length() > 0) {
      result.append(space);
      result.append(experiment.getCommandLineArguments().trim());
    }
    // This space is written even when the experiment has no arguments, which separates the main
    // class from the forwarded script arguments.
    result.append(space);
    switch (fileType) {
      case WINDOWS_BAT:
        result.append(windowsArgs);
        break;
      case LINUX_SH:
      case MAC_SH:
        result.append(unixArgs);
        break;
      default:
        throw new IllegalStateException("fileType: " + fileType);
    }
    result.append(newLine);

    // The footer has to follow the command: batFooter holds the :end label that the locator's
    // failure branch jumps to.
    switch (fileType) {
      case WINDOWS_BAT:
        result.append(batFooter);
        break;
      case LINUX_SH:
      case MAC_SH:
        result.append(shFooter);
        break;
    }

    // The script always ends with a line break after its footer.
    result.append(newLine);

    return result.toString();
  }


}
