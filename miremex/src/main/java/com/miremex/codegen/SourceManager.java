/*
 * Generates Java sources and build artifacts for one model: active object classes, the model
 * itself, experiments, Java classes, options lists, the database, the run configuration,
 * model.properties, 3D object preview images, internal CAD files and copied images. Each element
 * goes through generateElement, which takes a generator cached per element class, runs it with the
 * shared RenderContext, saves the code with its markups and, in build mode, writes serialized
 * element descriptors. generateAllSources runs the full pass in a fixed order. generate(...)
 * handles a given set of changed elements and regenerates the model source or properties only when
 * needed. Instance maps keep image file names, color mappings and CAD layer sets between calls, so
 * unchanged images and CAD files are not rewritten and stale ones are deleted.
 */
package com.miremex.codegen;

import com.miremex.codegen.markup.ICodePlace;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.database.MireMexDatabaseServer;
import com.miremex.dxf.CADGenerator;
import com.miremex.engine.ModelProperties;
import com.miremex.engine.ModelPropertyName;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.presentation.Object3DAxisOrder;
import com.miremex.graphics3d.Renderer;
import com.miremex.graphics3d.RendererRegistry;
import com.miremex.objectmodel.elements.OMAbstractContainerElement;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMJavaClass;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.WorkspaceContext;
import com.miremex.objectmodel.elements.cloud.OMRunConfiguration;
import com.miremex.objectmodel.elements.database.IDatabaseManager;
import com.miremex.objectmodel.elements.database.OMMireMexDatabase;
import com.miremex.objectmodel.elements.dimension.OMDimension;
import com.miremex.objectmodel.elements.experiment.OMCustomExperiment;
import com.miremex.objectmodel.elements.experiment.OMRLExperiment;
import com.miremex.objectmodel.elements.experiment.OMTestExperiment;
import com.miremex.objectmodel.elements.experiment.compareruns.OMCompareRunsExperiment;
import com.miremex.objectmodel.elements.experiment.optimization.OMOptimizationExperiment;
import com.miremex.objectmodel.elements.experiment.paramvariation.OMParamVariationExperiment;
import com.miremex.objectmodel.elements.experiment.simulation.OMSimulationExperiment;
import com.miremex.objectmodel.elements.geometry.OMRectangle;
import com.miremex.objectmodel.elements.graphical.markup.OMLevel;
import com.miremex.objectmodel.elements.graphical.shapes.AxisOrderEnum;
import com.miremex.objectmodel.elements.graphical.shapes.OMCADDrawing;
import com.miremex.objectmodel.elements.graphical.shapes.OMCADLayer;
import com.miremex.objectmodel.elements.graphical.shapes.OMGroup;
import com.miremex.objectmodel.elements.graphical.shapes.OMObject3D;
import com.miremex.objectmodel.elements.options.OMOptionsList;
import com.miremex.objectmodel.elements.references.OMResourceReference;
import com.miremex.objectmodel.elements.resources.OMResource;
import com.miremex.objectmodel.elements.resources.ResourceGroupType;
import com.miremex.objectmodel.elements.util.ModelUtilities;
import com.miremex.objectmodel.elements.util.StringUtilities;
import com.miremex.objectmodel.support.ModelWorkSupport;
import com.miremex.ui.ActiveObjectClassGenerator;
import com.miremex.ui.SDVariablesPreprocessor;
import com.miremex.ui.GeneratorInvoker;
import com.miremex.ui.OptimizationExperimentGenerator;
import com.miremex.ui.DatabaseTablesGenerator;
import com.miremex.ui.CustomExperimentGenerator;
import com.miremex.ui.CompareRunsExperimentGenerator;
import com.miremex.ui.RunConfigurationGenerator;
import com.miremex.ui.RLExperimentGenerator;
import com.miremex.ui.ElementGenerator;
import com.miremex.ui.PreprocessedSDVariables;
import com.miremex.ui.ParamVariationExperimentGenerator;
import com.miremex.ui.OptionsListGenerator;
import com.miremex.ui.ImportsCollector;
import com.miremex.ui.DatabaseGenerator;
import com.miremex.ui.JavaClassGenerator;
import com.miremex.ui.PreprocessedObject3D;
import com.miremex.ui.Object3DZoomCalculator;
import com.miremex.ui.TestExperimentGenerator;
import com.miremex.ui.TableNameMapper;
import com.miremex.ui.SimulationExperimentGenerator;
import com.miremex.ui.ModelGenerator;
import com.miremex.util.ALListenerList;
import com.miremex.util.EnumMapper;
import com.miremex.util.ExceptionUtil;
import com.miremex.util.FileUtils;
import com.miremex.util.Logger;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

public class SourceManager extends AbstractSourceManager {

	/**
	 * Shared by every instance and 0 until setLogBufferLength is called; only the optimization
	 * experiment generator receives it.
	 */
	private static int logBufferLength = 0;
	/**
	 * Static, so listeners added here hear about generation from every SourceManager, each call
	 * also carrying that instance's mode.
	 */
	private static final ALListenerList<IGenerationListener> generationListeners = new ALListenerList<>();

	private final GenerationMode mode;
	/**
	 * The one context object handed to every generator; through it generators pull 3D
	 * preprocessing, visibility and SD variable data back from this manager.
	 */
	private final RenderContext renderContext = new RenderContext();

	/**
	 * Object3D id to the image file name last produced for it; used to detect when an object's
	 * image name changes.
	 */
	private final Map<Long, String> fileNameById = new HashMap<>();
	/**
	 * Reverse index: image file name to the ids currently using it. An image file is deleted only
	 * when its set becomes empty, because objects with identical names share one file.
	 */
	private final Map<String, Set<Long>> idsByFileName = new HashMap<>();
	/**
	 * Object3D id to the color mapping string last rendered for it; a different string forces the
	 * image to be rendered again even when the file name is unchanged.
	 */
	private final Map<Long, String> colorMappingById = new HashMap<>();
	/**
	 * Translates the model's axis order enum into the engine's axis order, which
	 * getObject3DImageFileName needs to build image file names.
	 */
	private static final EnumMapper<Object3DAxisOrder> axisOrderMapper = new EnumMapper<>(
			new Object[][] {
					{ AxisOrderEnum.YZX_AXIS_ORDER, Object3DAxisOrder.OBJECT_3D_YZX_AXIS_ORDER },
					{ AxisOrderEnum.XYZ_AXIS_ORDER, Object3DAxisOrder.OBJECT_3D_XYZ_AXIS_ORDER },
					{ AxisOrderEnum.ZXY_AXIS_ORDER, Object3DAxisOrder.OBJECT_3D_ZXY_AXIS_ORDER }
			});

	/**
	 * Generator instances keyed by the element's concrete class, created on first use and reused
	 * for the lifetime of this manager.
	 */
	private final Map<Class<? extends OMAbstractModelElement>, Object> generatorsByClass = new HashMap<>();

	public SourceManager(OMModel model, ModelWorkSupport workSupport, GenerationMode mode, long id) {
		super(model, workSupport, id);
		this.mode = mode;
	}

	@Override
	public GenerationMode getGenerationMode() {
		return mode;
	}

	@Override
	public void setRenderParams(OMActiveObjectClass topLevelClass, boolean renderAll) {
		renderContext.setRenderParams(topLevelClass, renderAll);
	}

	/**
	 * Only engine version "6" is accepted; any other version throws before anything is generated.
	 * The preprocessed SD variables are parked in the render context only while the generator
	 * runs, so the generator can fetch them through getPreprocessedSDVariables.
	 */
	private void generateActiveObjectSource(OMActiveObjectClass aoc, SDVariablesPreprocessor customParse) {
		if (!aoc.getEngineVersion().equals("6")) {
			throw new UnsupportedOperationException(String.format("unsupported engine version (\"%s\"). generation cannot be performed",
					aoc.getEngineVersion()));
		}
		// A null preprocessor, which is what callers pass outside build mode, yields an empty
		// variable set rather than null, so the generator always finds an entry for this class.
		renderContext.preprocessedSdVariables.put(aoc, customParse != null ? customParse.preprocess(aoc) : PreprocessedSDVariables.empty());
		try {
			generateElement(aoc, ActiveObjectClassGenerator::new, (generator, element, existingMarkups, context) -> generator.generate(element, existingMarkups, renderContext));
		} finally {
			// Removed in finally so that a failed generation does not leave the entry behind for
			// later lookups.
			renderContext.preprocessedSdVariables.remove(aoc);
		}
	}

	@SneakyThrows
	private void writeElementDescriptors(OMAbstractContainerElement container) {
		Map<?, ?> elementDescriptors = ElementDescriptorsGenerator.generateElementDescriptors(container);
		if (elementDescriptors.isEmpty()) {
			return;
		}
		JavaResource jr = workSupport.getJavaResource(container, mode);
		IPath sourcePath = jr.getSourceFile().getLocation().removeFileExtension().addFileExtension("data");
		try (FileOutputStream fos = new FileOutputStream(sourcePath.toFile()); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(elementDescriptors);
		}
		IFile elementDescriptorsFile = getModelPackageFolder().getFile(sourcePath.toFile().getName());
		elementDescriptorsFile.refreshLocal(IResource.DEPTH_ONE, null);
	}

	/**
	 * Resolves the object's file name against the model and asks the registry for a renderer that
	 * can read it.
	 */
	private static Renderer getRendererForObject3D(OMObject3D object3D) {
		String fileName = FileUtils.makeAbsoluteFileName(object3D.getAbsoluteFileName(), object3D.getModel());
		return RendererRegistry.getRendererForFile(fileName);
	}

	@SneakyThrows
	public PreprocessedObject3D generateObject3D(OMObject3D object3D) {
		if (mode == GenerationMode.MODE_DEVELOPMENT) {
			return new PreprocessedObject3D(object3D, 0, 0, 1, 1);
		}
		OMResource resource = object3D.getResource();
		if (resource.isExists()) {
			Renderer renderer = getRendererForObject3D(object3D);
			if (!renderer.isValid()) {
				throw new Exception(String.format("Couldn't load .dae file: %s", resource.getFileName()));
			} else {
				float zoom = Object3DZoomCalculator.calculateZoom(object3D);
				int axisOrderIndex = object3D.getAxisOrder().ordinal();
				String colorMapping = FileUtils.getColorMappingString(object3D.getColorTable());

				OMRectangle bounds = renderer.getScaledBounds(axisOrderIndex, zoom);
				String fileName = getObject3DImageFileName(object3D, bounds);
				long id = object3D.getId();

				boolean generateImage = false;

				// The first call for an id always counts as a change, since nothing is stored yet,
				// so a new object is always rendered once.
				String prevColorMapping = colorMappingById.get(id);
				if (prevColorMapping == null || !prevColorMapping.equals(colorMapping)) {
					colorMappingById.put(id, colorMapping);
					generateImage = true;
				}

				// On a name change the id leaves the old file's set, and the old image is deleted
				// once no other object uses it. Example: objects 5 and 7 share a.png and object 5
				// moves to b.png, so a.png stays for 7; when 7 moves too, the set is empty and
				// a.png is deleted.
				String prevFileName = fileNameById.get(id);
				if (prevFileName == null || !prevFileName.equals(fileName)) {
					if (prevFileName != null) {
						Set<Long> ids = idsByFileName.get(prevFileName);
						if (ids != null) {
							ids.remove(id);
							if (ids.isEmpty()) {
								IFile imageFile = getModelPackageFolder().getFile(prevFileName);
								imageFile.delete(true, null);
								idsByFileName.remove(prevFileName);
							}
						}
					}

					// The new name's id set is created on first use, so several objects with
					// identical image names end up registered against one file.
					Set<Long> ids = idsByFileName.get(fileName);
					if (ids == null) {
						ids = new HashSet<>();
						idsByFileName.put(fileName, ids);
					}
					ids.add(id);

					fileNameById.put(id, fileName);
				}

				// Rendering happens when the color mapping changed or the file is absent, for
				// example a new name or a file removed on disk. A name change onto an image that
				// already exists reuses the shared file without rendering.
				IFile imageFile = getModelPackageFolder().getFile(fileName);
				if (generateImage || !imageFile.exists()) {
					ImageData data = renderer.getImage(axisOrderIndex, zoom, colorMapping).getImageData();
					ImageLoader imageLoader = new ImageLoader();
					imageLoader.data = new ImageData[] { data };
					// Saved as PNG at the file system location, then refreshed so the workspace
					// resource matches the disk.
					imageLoader.save(imageFile.getLocation().toOSString(), SWT.IMAGE_PNG);
					imageFile.refreshLocal(IResource.DEPTH_ONE, null);
				}
				// The renderer's scaled bounds, not the placeholder, are what generators receive
				// in build and other non-development modes.
				return new PreprocessedObject3D(object3D, bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
			}
		}
		// Reached only when the resource does not exist; every other path has already returned or
		// thrown.
		throw new Exception(String.format(".dae file not found: %s", resource.getFileName()));
	}

	/**
	 * The object's id is part of the name only when it has user-defined colors. Objects with
	 * default colors and the same file, axis order and bounds therefore share one image, while
	 * recolored objects each get their own.
	 */
	private static String getObject3DImageFileName(OMObject3D object3D, OMRectangle bounds) {
		return SharedUtils.get3DObjectImageFileName(
				object3D.getFileName(),
				axisOrderMapper.get(object3D.getAxisOrder()),
				bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(),
				ModelUtilities.isUserDefinedColors(object3D) ? object3D.getId() : null);
	}

	/**
	 * Each experiment wrapper differs only in the generator class it supplies; all of them share
	 * generateElement's caching, saving and descriptor steps.
	 */
	private void generateSimulationExperiment(OMSimulationExperiment simulation) {
		generateElement(simulation, SimulationExperimentGenerator::new, (gen, element, markups, ctx) -> gen.generate(element, markups, ctx));
	}

	private void generateCompareRunsExperiment(OMCompareRunsExperiment omCompareRunsExperiment) {
		generateElement(omCompareRunsExperiment, CompareRunsExperimentGenerator::new, (gen, element, markups, ctx) -> gen.generate(element, markups, ctx));
	}

	private void generateCustomExperiment(OMCustomExperiment omCustomExperiment) {
		generateElement(omCustomExperiment, CustomExperimentGenerator::new, (gen, element, markups, ctx) -> gen.generate(element, markups, ctx));
	}

	private void generateTestExperiment(OMTestExperiment omTestExperiment) {
		generateElement(omTestExperiment, TestExperimentGenerator::new, (gen, element, markups, ctx) -> gen.generate(element, markups, ctx));
	}

	private void generateRLExperiment(OMRLExperiment omRlExperiment) {
		generateElement(omRlExperiment, RLExperimentGenerator::new, (gen, element, markups, ctx) -> gen.generate(element, markups, ctx));
	}

	/**
	 * The only generator that also receives the static log buffer length.
	 */
	private void generateOptimizationExperiment(OMOptimizationExperiment optimization) {
		generateElement(optimization, OptimizationExperimentGenerator::new, (gen, element, markups, ctx) -> gen.generate(element, markups, logBufferLength, ctx));
	}

	private void generateParamVariationExperiment(OMParamVariationExperiment variation) {
		generateElement(variation, ParamVariationExperimentGenerator::new, (generator, element, markups, context) -> generator.generate(element, markups, context));
	}

	private void generateRunConfiguration(OMRunConfiguration omRunConfiguration) {
		generateElement(omRunConfiguration, RunConfigurationGenerator::new, (generator, element, markups, context) -> generator.generate(element, markups, context));
	}

	/**
	 * Order matters: code is generated into a fresh markup list, then saved with those markups,
	 * and only then are descriptors written. Descriptors are written only in build mode and only
	 * for container elements, because writeElementDescriptors requires a container.
	 */
	private <E extends OMAbstractModelElement, G extends ElementGenerator> void generateElement(
			E element, Supplier<G> generatorSupplier, GeneratorInvoker<E, G> generatorParseMethod) {
		List<ICodePlace> markups = new LinkedList<>();
		String code = generateElementCode(element, generatorSupplier, generatorParseMethod, markups);
		saveJavaResource(element, code, markups);
		if (getGenerationMode() == GenerationMode.MODE_BUILD && element instanceof OMAbstractContainerElement) {
			writeElementDescriptors((OMAbstractContainerElement) element);
		}
	}

	private <G extends ElementGenerator, E extends OMAbstractModelElement> String generateElementCode(E element,
																						Supplier<G> generatorSupplier,
																						GeneratorInvoker<E, G> generatorParseMethod,
																						List<ICodePlace> markups) {
		// Elements are compared with this manager's model by identity, so an element from any
		// other model instance is rejected even if it is equal in content.
		if (element == null) {
			throw new IllegalArgumentException("Argument must be not null");
		}
		if (element.getModel() != model) {
			throw new IllegalArgumentException("element from other model");
		}

		// one generator instance is shared by all elements of the same class
		G generator = (G) generatorsByClass.computeIfAbsent(element.getClass(), (key) -> {
			G gen = generatorSupplier.get();
			gen.setGenerationMode(mode);
			return gen;
		});
		return generatorParseMethod.generate(generator, element, markups, renderContext);
	}

	/**
	 * Copies external file (<tt>externalFileName</tt>) into the specified package folder <tt>toFolder</tt>.
	 *
	 * @param externalFileName a path to the file, relative to the working directory, relative to the model folder, or an absolute path
	 * @param toFolder the destination package folder of the copied file
	 */
	@SneakyThrows
	private IFile copyExternalFile(String externalFileName, IContainer toFolder) {
		// A null name throws before any lookup; a name that resolves nowhere only logs an error,
		// and the method then returns null.
		if (externalFileName == null) {
			throw new IllegalArgumentException("External file name must be not null");
		}

		IFile copiedFile = null;

		// The name is tried first as given, absolute or relative to the working directory, and
		// then relative to the model folder. Example: "images/a.png" found only under the model
		// folder is copied to toFolder/images/a.png, while an absolute "/x/a.png" becomes
		// toFolder/a.png.
		File file = new File(externalFileName);
		boolean foundInModelFolder = false;
		if (!file.exists()) {
			File tryFile = new File(model.getModelFolder(), externalFileName);
			if (tryFile.exists()) {
				file = tryFile;
				foundInModelFolder = true;
			}
		}

		if (file.exists()) {
			// files found relative to the model folder keep their relative path
			String foundFileName = foundInModelFolder ? externalFileName : file.getName();
			copiedFile = toFolder.getFile(new Path(foundFileName));
			String toFileName = copiedFile.getLocation().toOSString();

			// An existing target is deleted before copying. A copy error is thrown, so the build
			// does not go on without the file.
			if (copiedFile.exists()) {
				copiedFile.delete(true, null);
			}
			FileUtils.copyFile(new File(toFileName), file);

			// A failed refresh is only logged; the copy on disk already exists at this point, so
			// the copied file is still returned.
			try {
				copiedFile.refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException e) {
				Logger.log(e);
			}
		} else {
			Logger.error("File not found: %s", externalFileName);
		}
		return copiedFile;
	}

	/**
	 * Public entry point, also used by generateJavaClassSources for each filtered Java class.
	 */
	public void generateJavaClassSource(OMJavaClass javaClass) {
		generateElement(javaClass, JavaClassGenerator::new, (generator, element, markups, context) -> generator.generate(element, markups, context));
	}

	public void generateOptionsListSource(OMOptionsList optionsList) {
		generateElement(optionsList, OptionsListGenerator::new, (generator, element, markups, context) -> generator.generate(element, markups, context));
	}

	@SneakyThrows
	private void generateDatabaseTables(OMMireMexDatabase database) {
		IFolder tablesALPackageFolder = getModelPackageFolder().getFolder("tables_al");
		if (tablesALPackageFolder.exists()) {
			tablesALPackageFolder.delete(true, false, null);
		}

		OMModel model = database.getModel();
		IDatabaseManager databaseManager = WorkspaceContext.getFor(model).getDatabaseManager();
		if (!databaseManager.isDatabaseUsed(model)) {
			return;
		}

		tablesALPackageFolder.create(true, true, null);

		try {
			var connection = databaseManager.getConnection(model);

			String packageName = model.getJavaPackageName() + "." + "tables_al";
			String genSourcesPath = getGenSourcesFolder().getLocation().toOSString();
			var tableNameMapping = TableNameMapper.createMapping(getModel().getDatabase());

			DatabaseTablesGenerator.generateTableClasses(connection, packageName, genSourcesPath, tableNameMapping);

			// A deep refresh is needed because the table classes are written straight to disk by
			// DatabaseTablesGenerator, outside the workspace API.
			tablesALPackageFolder.refreshLocal(IResource.DEPTH_INFINITE, null);

			// Only direct members of tables_al that are files get the UTF-8 charset; files in any
			// nested folder are not visited.
			for (IResource resource : tablesALPackageFolder.members()) {
				if (resource instanceof IFile) {
					((IFile)resource).setCharset("UTF-8", null);
				}
			}

			generateElement(database, DatabaseGenerator::new, (generator, element, markups, context) -> generator.generate(element, markups, context));
		} finally {
			// The connection is shut down after both the table classes and the database source
			// are generated, and also when either of them fails.
			databaseManager.shutdownIfExists(model);
		}
	}

	@SneakyThrows
	private void generateModelProperties() {
		if (mode != GenerationMode.MODE_BUILD) {
			return;
		}

		ModelProperties properties = new ModelProperties();
		properties.setStringProperty(ModelPropertyName.MODEL_NAME, model.getName());
		properties.setStringProperty(ModelPropertyName.IMPORTS_MODEL, ImportsCollector.INSTANCE.collectImports(model, null));
		for (OMAbstractContainerElement c : model.getContainers()) {
			String s = c.getImportText();
			// Containers whose import text holds no code get no property key at all, rather than
			// an empty value.
			if (!StringUtilities.containsCode(s)) {
				continue;
			}
			properties.setStringProperty(ModelPropertyName.IMPORTS_AGENT_ + c.getName(), s);
		}

		properties.setStringProperty(ModelPropertyName.DATABASE_CONNECTION_MODE, "server");
		properties.setStringProperty(ModelPropertyName.DATABASE_SERVER_HOST, "localhost");
		properties.setStringProperty(ModelPropertyName.DATABASE_SERVER_PORT, String.valueOf(MireMexDatabaseServer.loadPort()));
		properties.setStringProperty(ModelPropertyName.DATABASE_ALIAS, model.getName());
		properties.setStringProperty(ModelPropertyName.DB_DESCRIPTOR_CLASS, model.getJavaPackageName() + "." + "DBDescriptor");
		properties.setBooleanProperty(ModelPropertyName.LOGGING, model.getDatabase().isLogging());

		// Only resolved references to other models are kept. Example: packages pkgA and pkgB with
		// folders dirA and dirB give "pkgA:::dirA::::pkgB:::dirB". With no dependencies the value
		// is an empty string.
		String dependencies = model.getDependencies().stream()
				.filter(reference -> reference.isResolved() && reference.getElement() instanceof OMModel)
				.map(reference -> (OMModel) reference.getElement())
				.map(aModel -> aModel.getJavaPackageName() + ":::" + aModel.getModelFolder())
				.collect(Collectors.joining("::::"));
		properties.setStringProperty(ModelPropertyName.DEPENDENCY_FOLDERS, dependencies);

		// Only the first non-ignored RL experiment in list order is recorded; when there is none
		// the property is left unset.
		model.getRLExperiments()
				.stream()
				.filter(ModelUtilities::notIgnored)
				.findFirst()
				.ifPresent(omrlExperiment -> properties.setStringProperty(ModelPropertyName.RL_EXPERIMENT,
						model.getJavaPackageName() + "." + omrlExperiment.getName()));

		IFile propertiesFile = getModelPackageFolder().getFile("model.properties");
		// The properties are stored into a stream, and FORCE lets create and setContents proceed
		// even if the workspace is out of sync with the disk.
		try (InputStream is = FileUtils.getInputStream(properties::store)) {
			if (!propertiesFile.exists()) {
				propertiesFile.create(is, IResource.FORCE, null);
			} else {
				propertiesFile.setContents(is, IResource.FORCE, null);
			}
		}
	}

	/**
	 * The model element goes through the same cached-generator path as every other element, so in
	 * build mode it also gets a descriptors file when it is a container.
	 */
	private void generateModelSource() {
		generateElement(model, ModelGenerator::new, (gen, element, markups, ctx) -> gen.generate(element, markups, ctx));
	}

	/**
	 * The visible layer names gathered from every drawing that references one CAD file, plus a
	 * vote on color inversion: each inverting drawing adds 1 and each other drawing subtracts 1.
	 * isNotInverted holds when the balance is 0 or below, so a tie means not inverted. Example:
	 * two inverting drawings and one normal drawing give 1, which means inverted.
	 */
	private static class CadLayerSet extends HashSet<String> {
		private static final long serialVersionUID = 5378218712713912767L;
		private int invertBalance = 0;

		private boolean isNotInverted() { return invertBalance <= 0; }
	}

	/**
	 * CAD file name to the layer array last used to write its internal file. It persists across
	 * calls so unchanged files are skipped and files no longer referenced can be deleted.
	 */
	private Map<String, String[]> cadLayersByFile = new HashMap<>();

	/**
	 * Full generation in a fixed order. Active object classes come first; then the model,
	 * experiments, Java classes, options lists, the database and properties follow. Build mode
	 * adds CAD files, copies images that exist, are in use and have no relations into the model
	 * package folder, and generates the run configuration if one is set. The model is marked
	 * generated only when every step returns normally.
	 */
	public void generateAllSources() {
		generateActiveObjectClassSources();
		generateModelSource();
		generateExperimentSources();
		generateJavaClassSources();
		generateOptionsListSources();
		generateDatabaseTables(model.getDatabase());
		generateModelProperties();
		if (mode == GenerationMode.MODE_BUILD) {
			generateCadDrawings();
			ModelUtilities.streamAllResources(model, ResourceGroupType.IMAGE)
					.filter(resource -> resource.isExists() && !resource.isUnused())
					.filter(resource -> resource.getRelations().isEmpty())
					.forEach(resource -> copyExternalFile(resource.getAbsolutePath().toString(), getModelPackageFolder()));

			if (model.getRunConfiguration() != null) {
				generateRunConfiguration(model.getRunConfiguration());
			}
		}
		model.setGenerated(true);
	}

	/**
	 * Development mode keeps every element, including ignored ones; other modes drop ignored
	 * elements. A new list is returned and the input is left untouched.
	 */
	private <T extends OMAbstractModelElement> List<T> filterGenerated(Collection<T> elements) {
		return elements.stream()
				.filter(e -> mode == GenerationMode.MODE_DEVELOPMENT || !ModelUtilities.isIgnored(e))
				.collect(Collectors.toList());
	}

	private void generateJavaClassSources() {
		filterGenerated(model.getJavaClasses())
				.forEach(ExceptionUtil.rethrowConsumer(e -> generateJavaClassSource(e)));
	}

	private void generateOptionsListSources() {
		filterGenerated(model.getOptionsLists())
				.forEach(ExceptionUtil.rethrowConsumer(e -> generateOptionsListSource(e)));
	}

	/**
	 * Experiments are generated grouped by kind in this fixed order; unlike generate(...), no
	 * experiment here is skipped for lacking an active object class.
	 */
	private void generateExperimentSources() {
		filterGenerated(model.getSimulationExperiments())
				.forEach(ExceptionUtil.rethrowConsumer(e -> generateSimulationExperiment(e)));

		filterGenerated(model.getCompareRunsExperiments())
				.forEach(ExceptionUtil.rethrowConsumer(e -> generateCompareRunsExperiment(e)));

		filterGenerated(model.getOptimizationExperiments())
				.forEach(ExceptionUtil.rethrowConsumer(e -> generateOptimizationExperiment(e)));

		filterGenerated(model.getParamVariationExperiments())
				.forEach(ExceptionUtil.rethrowConsumer(e -> generateParamVariationExperiment(e)));

		filterGenerated(model.getRLExperiments())
				.forEach(ExceptionUtil.rethrowConsumer(e -> generateRLExperiment(e)));

		filterGenerated(model.getCustomExperiments())
				.forEach(ExceptionUtil.rethrowConsumer(e -> generateCustomExperiment(e)));

		filterGenerated(model.getTestExperiments())
				.forEach(ExceptionUtil.rethrowConsumer(e -> generateTestExperiment(e)));
	}

	private void generateActiveObjectClassSources() {
		// One preprocessor instance serves every class in the pass and exists only in build mode;
		// other modes pass null, which yields empty SD variable sets.
		SDVariablesPreprocessor customParse = mode == GenerationMode.MODE_BUILD ? new SDVariablesPreprocessor() : null;

		filterGenerated(model.getActiveObjectClasses())
				.forEach(ExceptionUtil.rethrowConsumer(ao -> generateActiveObjectSource(ao, customParse)));
	}

	@SneakyThrows
	private void generateCadDrawings() {
		Map<String, CadLayerSet> layerSetMap = new HashMap<>();
		ModelUtilities.visitChildrenDeep(model.getContainers(), (omae) -> !omae.isIgnored() && (omae instanceof OMAbstractContainerElement|| omae instanceof OMLevel || omae instanceof OMGroup),
			(omae) -> {
				if (omae instanceof OMCADDrawing && !omae.isIgnored()) {
					OMCADDrawing drawing = (OMCADDrawing) omae;
					OMResourceReference resourceReference = drawing.getResourceReference();
					if (resourceReference == null || !resourceReference.isResolved()) {
						return;
					}
					CadLayerSet layerSet = layerSetMap.computeIfAbsent(resourceReference.getElement().getFileName(), (f) -> new CadLayerSet());
					layerSet.invertBalance += drawing.isInvertDefaultColors() ? 1 : -1;
					for (OMCADLayer l : drawing.getLayers()) {
						if (l.isVisible()) {
							layerSet.add(l.getName());
						}
					}
				}
			});

		// Removal goes through the iterator because the map is modified while it is being
		// traversed.
		for (Iterator<String> iterator = cadLayersByFile.keySet().iterator(); iterator.hasNext();) {
			String f = iterator.next();
			if (!layerSetMap.containsKey(f)){
				iterator.remove();
				IFile internalCadFile = getModelPackageFolder().getFile(SharedUtils.getInternalCADFileName(f));
				if (internalCadFile.exists()){
					internalCadFile.delete(true, null);
				}
			}
		}

		for (Map.Entry<String, CadLayerSet> layerSetEntry : layerSetMap.entrySet()) {
			String file = layerSetEntry.getKey();
			CadLayerSet newLayerSet = layerSetEntry.getValue();
			String[] prevLayerSet = cadLayersByFile.get(file);
			if (prevLayerSet != null) {
				// Equal sizes plus every previous name being present proves equality, because both
				// sides come from sets and hold no duplicates.
				boolean sameLayers = prevLayerSet.length == newLayerSet.size();
				if (sameLayers) {
					for (String l : prevLayerSet){
						if (!newLayerSet.contains(l)){
							sameLayers = false;
							break;
						}
					}
				}
				if (sameLayers){
					continue;
				}
			}

			// The cache is updated before rendering, so the new layers are recorded even when the
			// file is missing or no renderer is found.
			String[] layerSet = newLayerSet.toArray(new String[newLayerSet.size()]);
			cadLayersByFile.put(file, layerSet);

			String absoluteFileName = FileUtils.makeAbsoluteFileName(file, model);
			// A missing source file is only logged; the registry is still asked, and a null
			// renderer means no internal file is written.
			if (!new File(absoluteFileName).exists()) {
				Logger.info("File not found: %s", absoluteFileName);
			}

			IFile internalCadFile = getModelPackageFolder().getFile(SharedUtils.getInternalCADFileName(file));
			com.miremex.dxf.Renderer r = com.miremex.dxf.RendererRegistry.getRendererForFile(absoluteFileName);
			if (r != null) {
				// The inversion vote is passed as isNotInverted, so a tie between inverting and
				// normal drawings renders with default colors.
				CADGenerator.generateCAD(r, layerSet, new FileOutputStream(internalCadFile.getLocation().toOSString()), newLayerSet.isNotInverted());
				internalCadFile.refreshLocal(IResource.DEPTH_ONE, null);
			}
		}
	}

	/**
	 * Incremental generation for changed elements; types not listed below are ignored. A dimension
	 * only sets a flag, so the model source is regenerated once at the end however many dimensions
	 * appear. Simulation, compare runs, optimization and parameter variation experiments are
	 * skipped when they have no active object class, while RL, custom and test experiments are
	 * always generated.
	 */
	public void generate(Collection<? extends IGeneratable> elements) {
		boolean dimAddedOrDeleted = false;
		boolean modelPropertiesRegenerationNeeded = false;
		// Created once per call, so every active object class in this batch shares it; it is null
		// outside build mode.
		SDVariablesPreprocessor customParser = mode == GenerationMode.MODE_BUILD ? new SDVariablesPreprocessor() : null;

		for (IGeneratable aElement : elements) {
			if (aElement instanceof OMDimension) {
				// if a dimension changed - regenerate the model source
				dimAddedOrDeleted = true;
			} else if (aElement instanceof OMActiveObjectClass) {
				generateActiveObjectSource((OMActiveObjectClass) aElement, customParser);
			} else if (aElement instanceof OMSimulationExperiment) {
				OMSimulationExperiment sp = (OMSimulationExperiment) aElement;
				if (sp.getActiveObjectClass() != null) {
					generateSimulationExperiment(sp);
				}
			} else if (aElement instanceof OMCompareRunsExperiment) {
				OMCompareRunsExperiment cr = (OMCompareRunsExperiment) aElement;
				if (cr.getActiveObjectClass() != null) {
					generateCompareRunsExperiment(cr);
				}
			} else if (aElement instanceof OMRLExperiment) {
				generateRLExperiment((OMRLExperiment) aElement);
			} else if (aElement instanceof OMCustomExperiment) {
				generateCustomExperiment((OMCustomExperiment) aElement);
			} else if (aElement instanceof OMTestExperiment) {
				generateTestExperiment((OMTestExperiment) aElement);
			} else if (aElement instanceof OMOptimizationExperiment) {
				OMOptimizationExperiment op = (OMOptimizationExperiment) aElement;
				if (op.getActiveObjectClass() != null) {
					generateOptimizationExperiment(op);
				}
			} else if (aElement instanceof OMParamVariationExperiment) {
				OMParamVariationExperiment pv = (OMParamVariationExperiment) aElement;
				if (pv.getActiveObjectClass() != null) {
					generateParamVariationExperiment(pv);
				}
			} else if (aElement instanceof OMJavaClass) {
				generateJavaClassSource((OMJavaClass) aElement);
			} else if (aElement instanceof OMOptionsList) {
				generateOptionsListSource((OMOptionsList) aElement);
			} else if (aElement instanceof OMMireMexDatabase) {
				generateDatabaseTables((OMMireMexDatabase) aElement);
			} else if (aElement instanceof OMRunConfiguration) {
				generateRunConfiguration((OMRunConfiguration) aElement);
			}

			if (aElement instanceof OMActiveObjectClass || aElement instanceof OMMireMexDatabase) {
				// regenerate properties file when agents or database may influence properties
				modelPropertiesRegenerationNeeded = true;
			}
		}
		// Runs after the loop so the model source sees the outcome of every element regenerated in
		// this batch.
		if (dimAddedOrDeleted) {
			generateModelSource();
		}
		// generateModelProperties itself returns early outside build mode, so this flag has effect
		// only when building.
		if (modelPropertiesRegenerationNeeded) {
			generateModelProperties();
		}
	}

	/**
	 * Static, so the new length applies to later optimization generation in every instance.
	 */
	public static void setLogBufferLength(int length) {
		logBufferLength = length;
	}

	@Override
	protected void fireBeforeGenerate(JavaResource jr) {
		super.fireBeforeGenerate(jr);
		generationListeners.stream().forEach(l -> l.beforeGenerate(jr, mode));
	}

	@Override
	public void fireAfterGenerate(JavaResource jr) {
		super.fireAfterGenerate(jr);
		generationListeners.stream().forEach(l -> l.afterGenerate(jr, mode));
	}

	public static void addStaticGenerationListener(IGenerationListener l) {
		generationListeners.addImpl(l);
	}

	public static void removeStaticGenerationListener(IGenerationListener l) {
		generationListeners.removeImpl(l);
	}

	@Deprecated
	public IModelGenerationContext getContext() {
		return renderContext;
	}

	/**
	 * Inner class that exposes this manager's state to generators. 3D images are produced lazily:
	 * a generator asking for a preprocessed Object3D triggers generateObject3D, with checked
	 * exceptions passed through unchecked.
	 */
	private class RenderContext implements IModelGenerationContext {
		private boolean renderAll;
		private OMActiveObjectClass topLevelClass;

		@Override
		public PreprocessedObject3D getPreprocessedObject3D(OMObject3D object3D) {
			return ExceptionUtil.uncheck(() -> generateObject3D(object3D));
		}

		@Override
		public boolean isVisible3DObject(OMObject3D object3D) {
			// With renderAll off, only objects whose parent active object class is the top-level
			// class, compared by identity, count as visible. Before setRenderParams is called,
			// topLevelClass is null.
			if (renderAll) {
				return true;
			}
			return topLevelClass == ModelUtilities.getParentAoc(object3D);
		}

		/**
		 * Filled only while generateActiveObjectSource runs for a class, so lookups for any other
		 * class return null.
		 */
		final Map<OMActiveObjectClass, PreprocessedSDVariables> preprocessedSdVariables = new HashMap<>();

		@Override
		public PreprocessedSDVariables getPreprocessedSDVariables(OMActiveObjectClass clazz) {
			return preprocessedSdVariables.get(clazz);
		}

		@Override
		public long getMode() {
			return SourceManager.this.getMode();
		}

		/**
		 * Stores the values that isVisible3DObject and getTopLevelActiveObjectClass read; they
		 * persist until the next call.
		 */
		public void setRenderParams(OMActiveObjectClass topLevelClass, boolean renderAll) {
			this.topLevelClass = topLevelClass;
			this.renderAll = renderAll;
		}

		@Override
		public OMActiveObjectClass getTopLevelActiveObjectClass() {
			return topLevelClass;
		}
	}
}
