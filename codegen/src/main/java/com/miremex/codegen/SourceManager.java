/*
 * Turns one model into generated Java sources and the files that go with them. generateAllSources
 * handles the whole model and generate handles a chosen set of elements; both route each element
 * through generateElement and generateSource, which reuse one generator per element class and hand
 * it the shared context. The mode decides the extra work: build mode writes element descriptors,
 * model.properties, CAD layer SVGs and PNGs, copied images and the run configuration, while
 * development mode keeps ignored elements and uses placeholder 3D images. Generators reach back
 * through the context to render 3D object images, which are tracked per object so that a shared
 * file is removed only when its last user leaves it.
 */
package com.miremex.codegen;

import com.miremex.codegen.markup.ICodePlace;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.database.MireMexDatabaseServer;
import com.miremex.objectmodel.elements.database.IDatabaseManager;
import com.miremex.dxf.CADRenderer;
import com.miremex.dxf.SVGGenerator;
import com.miremex.engine.ModelProperties;
import com.miremex.engine.ModelPropertyName;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.presentation.LaunchConfiguration;
import com.miremex.engine.presentation.Object3DAxisOrder;
import com.miremex.graphics3d.Graphics2DRenderer;
import com.miremex.graphics3d.Renderer;
import com.miremex.graphics3d.RendererRegistry;
import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.objectmodel.elements.OMAbstractContainerElement;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMJavaClass;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.WorkspaceContext;
import com.miremex.objectmodel.elements.cloud.OMRunConfiguration;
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
import com.miremex.objectmodel.elements.graphical.shapes.GISMap;
import com.miremex.objectmodel.elements.graphical.shapes.OMCADDrawing;
import com.miremex.objectmodel.elements.graphical.shapes.OMCADLayer;
import com.miremex.objectmodel.elements.graphical.shapes.OMGroup;
import com.miremex.objectmodel.elements.graphical.shapes.OMObject3D;
import com.miremex.objectmodel.elements.graphical.shapes.SkyboxEnum;
import com.miremex.objectmodel.elements.options.OMOptionsList;
import com.miremex.objectmodel.elements.references.OMResourceReference;
import com.miremex.objectmodel.elements.resources.OMResource;
import com.miremex.objectmodel.elements.resources.ResourceGroupType;
import com.miremex.objectmodel.elements.util.GISUtils;
import com.miremex.objectmodel.elements.util.ModelUtilities;
import com.miremex.objectmodel.elements.util.StringUtilities;
import com.miremex.objectmodel.support.ModelWorkSupport;
import com.miremex.preferences.MireMexPreferences;
import com.miremex.ui.RunConfigurationGenerator;
import com.miremex.ui.OptimizationExperimentGenerator;
import com.miremex.ui.ImportsCollector;
import com.miremex.ui.TestExperimentGenerator;
import com.miremex.ui.RLExperimentGenerator;
import com.miremex.ui.Object3DZoomCalculator;
import com.miremex.ui.TableNameMapper;
import com.miremex.ui.JavaClassGenerator;
import com.miremex.ui.PreprocessedObject3D;
import com.miremex.ui.DatabaseTablesGenerator;
import com.miremex.ui.CustomExperimentGenerator;
import com.miremex.ui.ActiveObjectClassGenerator;
import com.miremex.ui.GeneratorInvoker;
import com.miremex.ui.DatabaseGenerator;
import com.miremex.ui.SDVariablesPreprocessor;
import com.miremex.ui.OptionsListGenerator;
import com.miremex.ui.PreprocessedSDVariables;
import com.miremex.ui.ElementGenerator;
import com.miremex.ui.ModelGenerator;
import com.miremex.ui.CompareRunsExperimentGenerator;
import com.miremex.ui.SimulationExperimentGenerator;
import com.miremex.ui.ParamVariationExperimentGenerator;
import com.miremex.util.ALListenerList;
import com.miremex.util.CommonFileUtils;
import com.miremex.util.EnumMapper;
import com.miremex.util.ExceptionUtil;
import com.miremex.util.FileUtils;
import com.miremex.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * Holds per-instance caches that live across calls (generators, 3D image file owners, color
 * mappings, CAD layer info), so repeated generation with the same instance can skip work done
 * before.
 */
public class SourceManager extends AbstractSourceManager {

	/**
	 * Static, so the value set through setLogBufferLength applies to every instance; it is passed
	 * only to the optimization experiment generator.
	 */
	private static int logBufferLength = 0;

	/**
	 * listeners to subscribe once just to track any source manager
	 */
	private static final ALListenerList<IGenerationListener> generationListeners = new ALListenerList<>();

	/**
	 * Fixed for the instance's lifetime; it is also set on every generator when the cache creates
	 * it.
	 */
	private final GenerationMode mode;

	/**
	 * Passed to every generator call, so render parameters and preprocessed SD variables stored
	 * here are visible to whatever the generators do.
	 */
	private final ModelGenerationContext context = new ModelGenerationContext();

	/**
	 * Object id to the image file name it currently uses; it is compared with the newly computed
	 * name to detect a move.
	 */
	private final Map<Long, String> objectImageFileNames = new HashMap<>();
	/**
	 * Image file name to the ids of objects using it; when a set becomes empty the file is deleted
	 * and the entry removed.
	 */
	private final Map<String, Set<Long>> objectFileOwners = new HashMap<>();
	/**
	 * Object id to the last color mapping string; a different string, or no entry yet, forces the
	 * image to be rendered again.
	 */
	private final Map<Long, String> objectColorMappings = new HashMap<>();

	/**
	 * Translates the model's axis order into the value that becomes part of the 3D image file
	 * name; the renderer itself gets the enum ordinal instead.
	 */
	private static final EnumMapper<Object3DAxisOrder> axisOrderMapper = new EnumMapper<>(new Object[][] {
		{ AxisOrderEnum.YZX_AXIS_ORDER, Object3DAxisOrder.OBJECT_3D_YZX_AXIS_ORDER },
		{ AxisOrderEnum.XYZ_AXIS_ORDER, Object3DAxisOrder.OBJECT_3D_XYZ_AXIS_ORDER },
		{ AxisOrderEnum.ZXY_AXIS_ORDER, Object3DAxisOrder.OBJECT_3D_ZXY_AXIS_ORDER } });

	/**Constructor for SourceManager.
	 * 
	 */
	public SourceManager(OMModel model, ModelWorkSupport workSupport, GenerationMode mode, long modeStartTime) {
		// The model, work support and start time are kept by the superclass; only the mode is kept
		// here.
		super(model, workSupport, modeStartTime);
		this.mode = mode;
	}

	@Override
	public GenerationMode getGenerationMode() {
		return mode;
	}

	/** cache for code generators */
	private final Map<Class<? extends OMAbstractModelElement>, Object> generatorCache = new HashMap<>();

	@Override
	public void setRenderParams(OMActiveObjectClass topLevelAoc, boolean showAll) {
		// Forwarded to the context, where isVisible3DObject reads it on later generator calls.
		context.setRenderParams(topLevelAoc, showAll);
	}

	/**
	 * Only engine version "6" is accepted; any other value throws before anything is stored in the
	 * context.
	 */
	private void generateActiveObjectClass(OMActiveObjectClass aoc, SDVariablesPreprocessor preprocessor) {
		if (!aoc.getEngineVersion().equals("6")) {
			throw new UnsupportedOperationException(String.format("unsupported engine version (\"%s\"). generation cannot be performed", aoc.getEngineVersion()));
		}
		// Stores this class's SD variables so the generator can read them through
		// getPreprocessedSDVariables; outside build mode the preprocessor is null and an empty set
		// is stored instead.
		context.preprocessedVariables.put(aoc, preprocessor != null ? preprocessor.preprocess(aoc) : PreprocessedSDVariables.empty());
		try {
			GISMap mainGisMap = ModelUtilities.getGISMap(aoc);
			if (mainGisMap != null) {
				// The GIS shape SVGs are created before the class source is generated.
				GISUtils.createGISMapShapeFilesSVG(mainGisMap);
			}
			generateElement(aoc, ActiveObjectClassGenerator::new, (g, e, l, c)-> g.generate(e, l, context));
		} finally {
			// Removed in finally, so a failed generation leaves no entry behind and other classes
			// never see this one's variables.
			context.preprocessedVariables.remove(aoc);
		}
	}

	@SneakyThrows
	private void writeElementDescriptors(OMAbstractContainerElement element) {
		Map<?, ?> descs = ElementDescriptorsGenerator.generateElementDescriptors(element);
		if (descs.isEmpty()) {
			return;
		}
		Path modelElementsDataStorage = getModelPackageFolder().resolve(element.getName() + ".data");
		try (FileOutputStream fos = new FileOutputStream(modelElementsDataStorage.toFile());
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(descs);
		}
	}

	private static Renderer getRenderer(OMObject3D object3D) {
		// The file name is made absolute against the model, and the selected animation pose is
		// part of the lookup.
		return RendererRegistry.getRendererForFile(FileUtils.makeAbsoluteFileName(object3D.getAbsoluteFileName(), object3D.getModel()), object3D.getSelectedAnimationPose());
	}

	/**
	* Creates object 3D image file name in model package and make it ready to use as object image.
	*/
	@SneakyThrows
	public PreprocessedObject3D generateObject3D(OMObject3D object3D) {
		// Development mode returns before any of the id, file or color maps below are touched.
		if (mode == GenerationMode.MODE_DEVELOPMENT) {
			// No image is rendered in development mode:
			// just substitute unit rect into shape as a placeholder.
			return new PreprocessedObject3D(object3D, 0, 0, 1, 1);
		}

		OMResource resource = object3D.getResource();
		// Both checks throw a checked Exception that @SneakyThrows lets through without a throws
		// clause.
		if (!resource.isExists())
			throw new Exception(String.format("3d file not found: %s", resource.getFileName()));

		Renderer renderer = getRenderer(object3D);
		if (!renderer.isValid())
			throw new Exception(String.format("Couldn't load 3d file: %s", resource.getFileName()));

		// The same scale and axis order feed both the bounds and the rendered image, so the
		// returned rectangle matches the saved picture.
		float scale = Object3DZoomCalculator.calculateZoom(object3D);
		int axisOrder = object3D.getAxisOrder().ordinal();
		String colorList = FileUtils.getColorMappingString(object3D.getColorTable());
		// The bounds are part of the file name, so a change of size or offset moves the object to
		// a new image file.
		OMRectangle bounds = renderer.getScaledBounds(axisOrder, scale);
		String objectImageFileName = getObject3DImageFileName(object3D, bounds);
		long objectId = object3D.getId();
		boolean colorsChanged = false;
		String oldColorList = objectColorMappings.get(objectId);
		// On the first call for an id there is no stored mapping, so colorsChanged becomes true
		// and the image is rendered even if the file already exists.
		if (oldColorList == null || !oldColorList.equals(colorList)) {
			objectColorMappings.put(objectId, colorList);
			colorsChanged = true;
		}

		// Several objects can share one image file, because the name includes the object id only
		// for user-defined colors. A file is deleted only when its last owner moves to another
		// name. A file that is already gone is ignored.
		String oldFileName = objectImageFileNames.get(objectId);
		// Example: object 7 moves from name A to name B; if 7 was A's only owner, file A is
		// deleted and A's entry dropped, then 7 is added to B's owners and its current name
		// becomes B.
		if (oldFileName == null || !oldFileName.equals(objectImageFileName)) {
			if (oldFileName != null) {
				Set<Long> owners = objectFileOwners.get(oldFileName);
				if (owners != null) {
					owners.remove(objectId);
					if (owners.isEmpty()) {
						Files.deleteIfExists(getModelPackageFolder().resolve(oldFileName));
						objectFileOwners.remove(oldFileName);
					}
				}
			}

			// Creates the owner set on first use of a file name, so several objects that compute
			// the same name share one set.
			Set<Long> owners = objectFileOwners.get(objectImageFileName);
			if (owners == null) {
				owners = new HashSet<>();
				objectFileOwners.put(objectImageFileName, owners);
			}
			owners.add(objectId);

			objectImageFileNames.put(objectId, objectImageFileName);
		}

		Path objectImageFileFullName = getModelPackageFolder().resolve(objectImageFileName);
		// Renders when the colors changed or the file is missing, for example after it was deleted
		// above or from disk.
		if (colorsChanged || !Files.exists(objectImageFileFullName)) {
			var img = renderer.getImage(axisOrder, scale, colorList, object3D.getSelectedAnimationPose());
			ImageData data = img.getImageData();
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { data };
			// Saved as PNG through SWT's ImageLoader, overwriting any file at that path.
			loader.save(objectImageFileFullName.toAbsolutePath().toString(), SWT.IMAGE_PNG);
		}

		// The returned rectangle carries the scaled bounds that the image was produced for.
		return new PreprocessedObject3D(object3D, bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
	}

	private static String getObject3DImageFileName(OMObject3D object3D, OMRectangle bounds) {
		// The object id becomes part of the name only when the object uses user-defined colors;
		// otherwise objects with the same model file, axis order and bounds get the same name and
		// share one file.
		return SharedUtils.get3DObjectImageFileName(
				object3D.getFileName(),
				axisOrderMapper.get(object3D.getAxisOrder()),
				bounds.getX(),
				bounds.getY(),
				bounds.getWidth(),
				bounds.getHeight(),
				ModelUtilities.isUserDefinedColors(object3D) ? object3D.getId() : null);
	}

	private void generateSimulationExperiment(OMSimulationExperiment experiment) {
		// Each of these wrappers pairs an element kind with its generator constructor and a call
		// that passes the element, the extra-lines list and the context.
		generateElement(experiment, SimulationExperimentGenerator::new, (g, e, l, c)-> g.generate(e, l, c));
	}

	private void generateCompareRunsExperiment(OMCompareRunsExperiment experiment) {
		generateElement(experiment, CompareRunsExperimentGenerator::new, (g, e, l, c)-> g.generate(e, l, c));
	}

	private void generateCustomExperiment(OMCustomExperiment experiment) {
		generateElement(experiment, CustomExperimentGenerator::new, (g, e, l, c)-> g.generate(e, l, c));
	}

	private void generateTestExperiment(OMTestExperiment experiment) {
		generateElement(experiment, TestExperimentGenerator::new, (g, e, l, c)-> g.generate(e, l, c));
	}

	private void generateRLExperiment(OMRLExperiment experiment) {
		generateElement(experiment, RLExperimentGenerator::new, (g, e, l, c)-> g.generate(e, l, c));
	}

	private void generateOptimizationExperiment(OMOptimizationExperiment experiment) {
		// Unlike the other experiment kinds, the optimization generator also gets the static log
		// buffer length.
		generateElement(experiment, OptimizationExperimentGenerator::new, (g, e, l, c)-> g.generate(e, l, logBufferLength, c));
	}

	private void generateParamVariationExperiment(OMParamVariationExperiment experiment) {
		generateElement(experiment, ParamVariationExperimentGenerator::new, (g, e, l, c)-> g.generate(e, l, c));
	}

	private void generateRunConfiguration(OMRunConfiguration cloudConfig) {
		generateElement(cloudConfig, RunConfigurationGenerator::new, (g, e, l, c) -> g.generate(e, l, c));
	}

	/**
	 * Sources are produced and saved first; descriptors follow only in build mode and only for
	 * container elements.
	 */
	private <E extends OMAbstractModelElement, G extends ElementGenerator> void generateElement(E element, Supplier<G> generatorSupplier, GeneratorInvoker<E, G> generatorInvoker) {
		// Filled by the generator with extra code places, then saved together with the source.
		List<ICodePlace> lines = new LinkedList<>();
		String source = generateSource(element, generatorSupplier, generatorInvoker, lines);
		saveJavaResource(element, source, lines);
		if (getGenerationMode() == GenerationMode.MODE_BUILD && element instanceof OMAbstractContainerElement) {
			writeElementDescriptors((OMAbstractContainerElement) element);
		}
	}

	/**
	 * Generate model element source as {@link String}.
	 * Code generators for element kinds will be cached here.
	 * 
	 * @param element
	 *            model element
	 * @param createGenerator
	 *            generator creator
	 * @param generatorInvoker
	 *            generator call producing the source
	 * @return {@link String} source code of the element
	 */
	private <G extends ElementGenerator, E extends OMAbstractModelElement> String generateSource(
			E element,
			Supplier<G> createGenerator,
			GeneratorInvoker<E, G> generatorInvoker,
			List<ICodePlace> extraLines)
	{
		if (element == null) {
			throw new IllegalArgumentException("Argument must be not null");
		}
		// The element is compared by identity with this manager's model, so elements from another
		// model are rejected.
		if (element.getModel() != model) {
			throw new IllegalArgumentException("element from other model");
		}

		@SuppressWarnings("unchecked")
		G generator = (G) generatorCache.computeIfAbsent(element.getClass(), cls -> {
			G newGen = createGenerator.get();
			newGen.setGenerationMode(mode);
			return newGen;
		});
		return generatorInvoker.generate(generator, element, extraLines, context);
	}

	/**
	 * External resources could be placed on model folder or in outside of the
	 * model folder
	 *
	 * @param externalFileName
	 * @param workingFolder
	 *            - destination folder
	 * @return the path of the copy, or null if the file couldn't be found
	 */
	@SneakyThrows
	private Path copyExternalFile(String externalFileName, Path workingFolder) {
		if (externalFileName == null) {
			// Lookup order: the name as given, then the name resolved against the model folder; if
			// neither exists, the original path is kept for the error message.
			throw new IllegalArgumentException("External file name must be not null");
		}
		Path modelExternalFile = null;
		Path externalFile = Paths.get(externalFileName);
		boolean isResourceOutOfTheModelFolder = false;
		if (!Files.exists(externalFile)) {
			Path resourceOutOfTheModelFolder = externalFile;
			externalFile = Paths.get(model.getModelFolder(), externalFileName);
			if (!Files.exists(externalFile)) {
				//Restore to the initial value if the file coudn't be found
				externalFile = resourceOutOfTheModelFolder;
			} else {
				// Set to true only when the file was found under the model folder and not as
				// given.
				isResourceOutOfTheModelFolder = true;
			}
		}
		if (Files.exists(externalFile)) {
			//keep the relative path for files found in the model folder, otherwise use the file name only
			modelExternalFile = workingFolder.resolve(isResourceOutOfTheModelFolder ? externalFileName : externalFile.getFileName().toString());
			String modelExternalFileName = modelExternalFile.toString();
			if (Files.exists(modelExternalFile)) {
				// An existing copy at the destination is deleted first.
				Files.delete(modelExternalFile); // override the existing copy
			}
			// A failed copy is thrown, so the build does not go on without the file.
			FileUtils.copyFile(new File(modelExternalFileName), externalFile.toFile());
		} else {
			// A missing file is only logged; the method then returns null.
			Logger.error("File not found: %s", externalFileName);
		}
		return modelExternalFile;
	}

	public void generateJavaClassSource(OMJavaClass element) {
		generateElement(element, JavaClassGenerator::new, (g, e, l, c)-> g.generate(e, l, c));
	}

	public void generateOptionsListSource(OMOptionsList optionsList) {
		generateElement(optionsList, OptionsListGenerator::new, (g, e, l, c)-> g.generate(e, l, c));
	}

	@SneakyThrows
	private void generateDatabase(OMMireMexDatabase dbDescription) {
		// The tables folder is deleted on every call, before the database-use check, so stale
		// table classes are removed even when the model no longer uses a database.
		Path tablesFolder = getModelPackageFolder().resolve("tables_al");
		if (Files.exists(tablesFolder)) {
			CommonFileUtils.deleteDirectory(tablesFolder.toFile());
		}

		OMModel model = dbDescription.getModel();
		IDatabaseManager dbManager = WorkspaceContext.getFor(model).getDatabaseManager();
		// With no database in use, nothing is generated and the folder is not recreated.
		if (!dbManager.isDatabaseUsed(model)) {
			return;
		}

		Files.createDirectories(tablesFolder);

		try {
			// Table classes go into the generated-sources folder in package "<model
			// package>.tables_al", with names mapped from the model's own database description.
			DatabaseTablesGenerator.generateTableClasses(
					dbManager.getConnection(model),
					model.getJavaPackageName() + "." + "tables_al",
					getGenSourcesFolder().toAbsolutePath().toString(),
					TableNameMapper.createMapping(getModel().getDatabase()));

			// The database description source is generated only after the table classes are
			// written.
			generateElement(dbDescription, DatabaseGenerator::new, (g, e, l, c)-> g.generate(e, l, c));
		} finally {
			// Also reached when generation fails.
			dbManager.shutdownIfExists(model);
		}
	}

	@SneakyThrows
	private void writeModelProperties() {
		// Only build mode writes properties; generate() may call this in other modes, and then
		// nothing happens.
		if (mode != GenerationMode.MODE_BUILD) {
			return;
		}

		ModelProperties props = new ModelProperties();
		props.setStringProperty(ModelPropertyName.MODEL_NAME, model.getName());
		// Model-wide imports are stored first; per-container imports are added below only when
		// their text holds code.
		props.setStringProperty(ModelPropertyName.IMPORTS_MODEL, ImportsCollector.INSTANCE.collectImports(model, null));
		for (OMAbstractContainerElement e: model.getContainers()) {
			String imports = e.getImportText();
			if (StringUtilities.containsCode(imports)) {
				// The key is the IMPORTS_AGENT_ name followed by the container name, one key per
				// container.
				props.setStringProperty(ModelPropertyName.IMPORTS_AGENT_ + e.getName(), imports);
			}
		}

		// The database is always described as a server on localhost, with the port from loadPort
		// and the model name as alias.
		props.setStringProperty(ModelPropertyName.DATABASE_CONNECTION_MODE, "server");
		props.setStringProperty(ModelPropertyName.DATABASE_SERVER_HOST, "localhost");
		props.setStringProperty(ModelPropertyName.DATABASE_SERVER_PORT, String.valueOf(MireMexDatabaseServer.loadPort()));
		props.setStringProperty(ModelPropertyName.DATABASE_ALIAS, model.getName());
		props.setStringProperty(ModelPropertyName.DB_DESCRIPTOR_CLASS, model.getJavaPackageName() + "." + "DBDescriptor");
		props.setBooleanProperty(ModelPropertyName.LOGGING, model.getDatabase().isLogging());
		// Only resolved references to models count. Example: dependencies "a" at /x and "b" at /y
		// give "a:::/x::::b:::/y".
		String dependencies = model.getDependencies().stream()
				.filter(r -> r.isResolved() && r.getElement() instanceof OMModel)
				.map(r -> (OMModel) r.getElement())
				.map(m -> m.getJavaPackageName()  + ":::" + m.getModelFolder())
				.collect(Collectors.joining("::::"));
		props.setStringProperty(ModelPropertyName.DEPENDENCY_FOLDERS, dependencies);
		// The same resource list is written twice: with local resource URLs and with the cloud
		// form that uses bare file names.
		props.setStringProperty(ModelPropertyName.FILE_RESOURCES_LIST, getResourcesList(model, false));
		props.setStringProperty(ModelPropertyName.CLOUD_FILE_RESOURCES_LIST, getResourcesList(model, true));

		// Only the first RL experiment that is not ignored is recorded; with none, the property is
		// not set.
		model.getRLExperiments().stream()
			.filter(ModelUtilities::notIgnored)
			.findFirst()
			.ifPresent(experiment -> props.setStringProperty(
					ModelPropertyName.RL_EXPERIMENT,
					model.getJavaPackageName() + "." + experiment.getName()));

		// Written to model.properties in the model package folder, replacing the previous file.
		Path propertiesFile = getModelPackageFolder().resolve("model.properties");
		try (OutputStream os = Files.newOutputStream(propertiesFile)) {
			props.store(os);
		}
	}

	private String getResourcesList(OMModel model, boolean cloud){
		// Shared across the recursive walk so resources and environments from every reachable
		// dependency end up in one list.
		Set<OMModel> visited = new HashSet<>();
		List<OMResource> allResources = new ArrayList<>();
		Set<SkyboxEnum> defaultEnvironments = new HashSet<>();
		collectModelResources(model, visited, allResources, defaultEnvironments);
		// NONE and CUSTOM are dropped, so only the remaining skybox environments are reported.
		defaultEnvironments.remove(SkyboxEnum.NONE);
		defaultEnvironments.remove(SkyboxEnum.CUSTOM);

		List<LaunchConfiguration.ResourceFile> resourceFiles = new ArrayList<>();
		for (OMResource resource : allResources) {
			// Example: package "m" and file "a.fbx" give "al:file:/m/:a.fbx" locally and "a.fbx"
			// for the cloud.
			String resourceUrl = (cloud ? "" : "al:file:/" + resource.getModel().getJavaPackageName() + "/:") + resource.getFileName();
			resourceFiles.add(new LaunchConfiguration.ResourceFile(LaunchConfiguration.FileFormat.getFileFormat(resource.getFileName()), resourceUrl));
		}
		// Builds JSON text by hand: internalResources lists only resources whose format is known
		// and in object3DFormats. Each default environment is written as its ordinal minus one, so
		// a constant at ordinal 3 is written as 2.
		return "{ \"internalResources\": [\n"
				+ resourceFiles.stream()
					.filter(fi -> fi.kind() != null && object3DFormats.contains(fi.kind()))
					.map(fi -> String.format("{ \"kind\": \"%s\",  \"url\": \"%s\" }", fi.kind(), fi.url()))
					.collect(Collectors.joining(",\n"))
				+ "\n"
				+ "],\n"
				+ " \"defaultEnvironments\": ["
				+ defaultEnvironments.stream().map(x -> Integer.toString(x.ordinal() - 1)).collect(Collectors.joining(","))
				+ "]"
				+ "\n}";
	}

	/**
	 * The formats that may appear in the internalResources list; files of any other format are
	 * left out.
	 */
	private static final Set<LaunchConfiguration.FileFormat> object3DFormats = Set.of(
			LaunchConfiguration.FileFormat.FBX,
			LaunchConfiguration.FileFormat.WAVEFRONT,
			LaunchConfiguration.FileFormat.WAVEFRONT_MAT,
			LaunchConfiguration.FileFormat.HDR,
			LaunchConfiguration.FileFormat.COLLADA,
			LaunchConfiguration.FileFormat.GLTF
	);

	private void collectModelResources(OMModel model, Set<OMModel> visited, List<OMResource> allResources, Set<SkyboxEnum> defaultEnvironments) {
		// The visited set stops cycles and models reached through more than one dependency path,
		// so each model's resources are added once.
		if (!visited.add(model)) {
			return;
		}
		// Only resources that exist and are not marked unused are collected.
		allResources.addAll(model.getResources().stream()
				.filter(res -> !res.isUnused() && res.isExists())
				.toList());
		// Environment types come from every active object class of the model, without any ignored
		// filter.
		defaultEnvironments.addAll(model.getActiveObjectClasses().stream().map(aoc -> aoc.getSkyboxProperties().getEnvironmentType()).collect(Collectors.toSet()));
		model.getDependencies().stream()
				.filter(r -> r.isResolved() && r.getElement() instanceof OMModel)
				.map(r -> (OMModel) r.getElement())
				.forEach(m -> collectModelResources(m, visited, allResources, defaultEnvironments));
	}

	private void generateModel() {
		generateElement(model, ModelGenerator::new, (g, e, l, c)-> g.generate(e, l, c));
	}

	/**
	 * Generates everything from the model
	 */
	public void generateAllSources() {
		// Generation order: active object classes, model, experiments, Java classes, options
		// lists, database, then properties and the build-only steps.
		generateActiveObjectClasses();

		generateModel();

		generateExperiments();

		generateJavaClasses();

		generateOptionsLists();

		generateDatabase(model.getDatabase());

		this.writeModelProperties();

		// CAD output, image copies and the run configuration are produced only in build mode.
		if (mode == GenerationMode.MODE_BUILD) { // only in compiled mode
			generateCADs();

			// copy images into model folder
			ModelUtilities.streamAllResources(model, ResourceGroupType.IMAGE)
				.filter(resource ->resource.isExists() && !resource.isUnused())
				.filter(r -> r.getRelations().isEmpty())
				.forEach(imageRes -> copyExternalFile(imageRes.getAbsolutePath().toString(), getModelPackageFolder()));

			if (model.getRunConfiguration() != null) {
				generateRunConfiguration(model.getRunConfiguration());
			}
		}
		// The model is marked generated only after every step above has returned without throwing.
		model.setGenerated(true);
	}

	private <T extends OMAbstractModelElement> List<T> filterIgnored(Collection<T> coll) {
			// In development mode ignored elements are kept; otherwise they are dropped. The
			// result is a new list.
			return coll.stream().filter(e -> mode == GenerationMode.MODE_DEVELOPMENT || !ModelUtilities.isIgnored(e)).collect(Collectors.toList());
	}

	private void generateJavaClasses() {
		filterIgnored(model.getJavaClasses()).forEach(ExceptionUtil.rethrowConsumer(e -> generateJavaClassSource(e)));
	}

	private void generateOptionsLists() {
		filterIgnored(model.getOptionsLists()).forEach(ExceptionUtil.rethrowConsumer(e -> generateOptionsListSource(e)));
	}

	/**
	 * Unlike generate(), these loops do not skip experiments that have no active object class.
	 */
	private void generateExperiments() {
		filterIgnored(model.getSimulationExperiments()).forEach(ExceptionUtil.rethrowConsumer(e -> generateSimulationExperiment(e)));
		filterIgnored(model.getCompareRunsExperiments()).forEach(ExceptionUtil.rethrowConsumer(e -> generateCompareRunsExperiment(e)));
		filterIgnored(model.getOptimizationExperiments()).forEach(ExceptionUtil.rethrowConsumer(e -> generateOptimizationExperiment(e)));
		filterIgnored(model.getParamVariationExperiments()).forEach(ExceptionUtil.rethrowConsumer(e -> generateParamVariationExperiment(e)));
		filterIgnored(model.getRLExperiments()).forEach(ExceptionUtil.rethrowConsumer(e -> generateRLExperiment(e)));
		filterIgnored(model.getCustomExperiments()).forEach(ExceptionUtil.rethrowConsumer(e -> generateCustomExperiment(e)));
		filterIgnored(model.getTestExperiments()).forEach(ExceptionUtil.rethrowConsumer(e -> generateTestExperiment(e)));
	}

	private void generateActiveObjectClasses() {
		// One preprocessor instance, created only in build mode, is shared by all active object
		// classes in this run.
		SDVariablesPreprocessor preprocessor = mode == GenerationMode.MODE_BUILD ? new SDVariablesPreprocessor() : null;
		filterIgnored(model.getActiveObjectClasses()).forEach(ExceptionUtil.rethrowConsumer(e -> generateActiveObjectClass(e, preprocessor)));
	}

	protected void generateCADs() {
		// CAD file name to the layer info gathered from every drawing that uses that file during
		// this run.
		Map<String, CADInfo> layers = new HashMap<>();
		// Descends only into non-ignored containers, levels and groups; drawings inside anything
		// else are not visited.
		ModelUtilities.visitChildrenDeep(model.getContainers(),
				e -> !e.isIgnored() && (e instanceof OMAbstractContainerElement || e instanceof OMLevel || e instanceof OMGroup),
				e -> {
					if (e instanceof OMCADDrawing && !e.isIgnored()) {
						OMCADDrawing drawing = (OMCADDrawing) e;
						OMResourceReference resRef = drawing.getResourceReference();
						if (resRef != null && resRef.isResolved()) {
							// Drawings that reference the same file merge into one CADInfo entry.
							CADInfo info = layers.computeIfAbsent(resRef.getElement().getFileName(), k -> new CADInfo());
							// Each drawing votes: +1 for inverted default colors, -1 otherwise.
							// Example: 2 inverted and 1 not gives 1, which counts as inverted; a
							// tie of 0 also counts as inverted.
							info.invertCount += drawing.isInvertDefaultColors() ? 1 : -1;
							// Width and height are overwritten by each drawing, so the last
							// drawing visited for a file decides them.
							info.width = (int) drawing.getWidth();
							info.height = (int) drawing.getHeight();
							for (OMCADLayer layer : drawing.getLayers()) {
								if (layer.isVisible()) {
									info.add(new CADInfo.CADLayerInfo(layer.getName(), layer.getColor()));
								}
							}
						}
					}
				});
		File cadFolder = Path.of(model.getModelFolder(), "al_internal/al_preprocessed_resources", "cad").toFile();
		if (cadFolder.exists()) {
			// remove old folders
			Set<String> expectedFolderNames = this.cadInfos.keySet().stream().map(SharedUtils::getInternalCADFileName).collect(Collectors.toSet());
			for (File resFolder: cadFolder.listFiles()) {
				if (!expectedFolderNames.contains(resFolder.getName())) {
					CommonFileUtils.deleteDirectoryIfExists(resFolder.toPath());
				}
			}
			// remove old files
			for (String cadFile: this.cadInfos.keySet()) {
				File resFolder = new File(cadFolder, SharedUtils.getInternalCADFileName(cadFile));
				if (resFolder.exists()) {
					// A folder keeps only its layer SVGs, the "descriptor" file and its PNG; any
					// other file is deleted, and a failed delete is logged.
					Set<String> expectedFileNames = this.cadInfos.get(cadFile).stream().map(l -> l.name).map(SharedUtils::dxfLayerNameToFileName).collect(Collectors.toSet());
					expectedFileNames.add("descriptor");
					expectedFileNames.add(SharedUtils.getInternalCADPngFileName(cadFile));
					for (File file: resFolder.listFiles()) {
						if (!expectedFileNames.contains(file.getName()) && !file.delete()) {
							Logger.error("Couldn't delete layer SVG file %s", file.getAbsoluteFile());
						}
					}
				}
			}
		}
		// generate svg files for layers
		for (Map.Entry<String, CADInfo> kv: layers.entrySet()) {
			String file = kv.getKey();
			CADInfo layersInfo = kv.getValue();
			CADInfo oldInfo = this.cadInfos.get(file);
			Path resFolder = Path.of(model.getModelFolder(), "al_internal/al_preprocessed_resources", "cad", SharedUtils.getInternalCADFileName(file));

			// Only generate if svg folder doesn't exist or cad layers information has been changed since last generation
			boolean needGenerate = !resFolder.toFile().exists() || oldInfo == null;
			if (!needGenerate) {
				// With a matching size and inversion, every earlier layer must still be present
				// with the same name and color, or the file is regenerated.
				needGenerate = oldInfo.size() != layersInfo.size() || oldInfo.isInverted() != layersInfo.isInverted();
				// If sizes are equal then both are set and then check each layer information
				if (!needGenerate) {
					for (CADInfo.CADLayerInfo oldLayer: oldInfo) {
						if (layersInfo.stream().noneMatch(l -> oldLayer.name.equals(l.name)
								&& Objects.equals(oldLayer.color, l.color))) {
							needGenerate = true;
							break;
						}
					}
				}
			}
			if (needGenerate) {
				// Recorded before generation, so the next run compares against this info and keeps
				// its folder during cleanup.
				this.cadInfos.put(file, layersInfo);
				generateCAD(file, resFolder, layersInfo);
			}
		}
	}

	@SneakyThrows
	protected void generateCADPng(String cadFullName, CADInfo layersInfo, Path destFolder) {
		// A threshold of 0 turns off PNG rendering for every CAD file.
		long elementsCountThreshold = MireMexPreferences.getPreferenceStore().getLong("MireMex.CadToSvgMaximumElementsCount");
		final String cadFile = FileUtils.makeAbsoluteFileName(cadFullName, model);
		MireMexWorkspace workspace = MireMexWorkspace.getWorkspace();
		CADRenderer r = workspace.getCadRendererRegistry().getRendererForFile(cadFile);
		// Without a valid renderer the method returns, leaving any earlier PNG as it is.
		if (r == null || !r.isValid()) {
			return;
		}
		// Clamps each side to at least MIN_CAD_PIXELS but at most ten times the drawing size.
		// Example: width 1000 gives min(20000, 10000) = 10000; width 3000 gives 20000; width 0
		// gives 0.
		int width = Math.min(Math.max(MIN_CAD_PIXELS, layersInfo.width), layersInfo.width * MAX_CAD_SIZE_MULTIPLIER);
		int height = Math.min(Math.max(MIN_CAD_PIXELS, layersInfo.height), layersInfo.height * MAX_CAD_SIZE_MULTIPLIER);
		long elementsCount = r.getElementNumber(layersInfo.stream().map(i -> i.name).toList());
		Path imgPath = destFolder.resolve(SharedUtils.getInternalCADPngFileName(cadFullName));
		// A PNG is rendered only when the element count reaches the threshold; otherwise any
		// earlier PNG is deleted.
		if (elementsCountThreshold != 0 && elementsCount >= elementsCountThreshold) {
			Graphics2DRenderer glRenderer = new Graphics2DRenderer();
			try {
				glRenderer.prepareRendering(width, height);
				r.render(glRenderer.getGraphics2D(), width, height, layersInfo.stream().map(i -> i.name).toList(), layersInfo.isInverted(), layersInfo.stream().map(i -> i.color).toList());
				Files.write(imgPath, glRenderer.getPngImage());
			} finally {
				// Disposed in finally, so rendering resources are released even when rendering or
				// writing fails.
				glRenderer.dispose();
			}
		} else {
			imgPath.toFile().delete();
		}
	}

	protected void generateCAD(String cadFullName, Path destFolder, CADInfo layersInfo) {
		String cadFile = FileUtils.makeAbsoluteFileName(cadFullName, model);
		// A missing file is only logged at info level; generation still goes on.
		if (!new File(cadFile).exists()) {
			Logger.info("File not found: %s", cadFile);
		}
		SVGGenerator generator = new SVGGenerator();
		// Layer file names use the same mapping that generateCADs uses to decide which files to
		// keep.
		Function<String, Path> fileNameFunction = name -> destFolder.resolve(SharedUtils.dxfLayerNameToFileName(name));
		var descriptor = generator.generate(MireMexWorkspace.getWorkspace().getCadRendererRegistry().getRendererForFile(cadFile), layersInfo.stream().map(i -> i.name).toArray(String[]::new), layersInfo.isInverted(), fileNameFunction);
		// Saved as "descriptor", the name the cleanup in generateCADs expects to keep.
		descriptor.serialize(destFolder.resolve("descriptor").toFile());
		// The PNG step runs after the SVGs and the descriptor have been written.
		generateCADPng(cadFullName, layersInfo, destFolder);
	}

	/**
	 * Generates all specified sources at once
	 */
	public void generate(Collection<? extends IGeneratable> generatables) {
		// Flags collect work that runs once after the loop, however many elements triggered it.
		boolean structChanged = false;
		boolean propsChanged = false;
		SDVariablesPreprocessor preprocessor = null;
		if (mode == GenerationMode.MODE_BUILD) {
			preprocessor = new SDVariablesPreprocessor();
		}
		for (IGeneratable generatable : generatables) {
			// A dimension generates nothing itself; it only causes the model source to be
			// regenerated after the loop.
			if (generatable instanceof OMDimension) {
				structChanged = true;
			} else if (generatable instanceof OMActiveObjectClass) {
				generateActiveObjectClass((OMActiveObjectClass) generatable, preprocessor);
			} else if (generatable instanceof OMSimulationExperiment) {
				OMSimulationExperiment experiment = (OMSimulationExperiment) generatable;
				// Simulation, compare-runs, optimization and parameter-variation experiments
				// without an active object class are skipped; RL, custom and test experiments are
				// not checked.
				if (experiment.getActiveObjectClass() != null) {
					generateSimulationExperiment(experiment);
				}

			} else if (generatable instanceof OMCompareRunsExperiment) {
				OMCompareRunsExperiment experiment = (OMCompareRunsExperiment) generatable;
				if (experiment.getActiveObjectClass() != null) {
					generateCompareRunsExperiment(experiment);
				}
			} else if (generatable instanceof OMRLExperiment) {
				generateRLExperiment((OMRLExperiment) generatable);
			} else if (generatable instanceof OMCustomExperiment) {
				generateCustomExperiment((OMCustomExperiment) generatable);
			} else if (generatable instanceof OMTestExperiment) {
				generateTestExperiment((OMTestExperiment) generatable);
			} else if (generatable instanceof OMOptimizationExperiment) {
				OMOptimizationExperiment experiment = (OMOptimizationExperiment) generatable;
				if (experiment.getActiveObjectClass() != null) {
					generateOptimizationExperiment(experiment);
				}
			} else if (generatable instanceof OMParamVariationExperiment) {
				OMParamVariationExperiment experiment = (OMParamVariationExperiment) generatable;
				if (experiment.getActiveObjectClass() != null) {
					generateParamVariationExperiment(experiment);
				}
			} else if (generatable instanceof OMJavaClass) {
				generateJavaClassSource((OMJavaClass) generatable);
			} else if (generatable instanceof OMOptionsList) {
				generateOptionsListSource((OMOptionsList) generatable);
			} else if (generatable instanceof OMMireMexDatabase) {
				generateDatabase((OMMireMexDatabase) generatable);
			} else if (generatable instanceof OMRunConfiguration) {
				generateRunConfiguration((OMRunConfiguration) generatable);
			}
			// Any active object class or database in the set causes properties to be rewritten;
			// that still happens only in build mode.
			propsChanged |= generatable instanceof OMActiveObjectClass || generatable instanceof OMMireMexDatabase;
		}
		if (structChanged) {
			generateModel();
		}
		if (propsChanged) {
			writeModelProperties();
		}
	}

    /**
     * @param buffer -
     *            the number of logEntries in buffer
     */
	public static void setLogBufferLength(int buffer) {
		// Static, so the change affects optimization experiments generated by every instance
		// afterwards.
		logBufferLength = buffer;
	}

	@Override
	protected void fireBeforeGenerate(JavaResource resource) {
		super.fireBeforeGenerate(resource);
		// Superclass listeners are notified first, then the static listeners, which also receive
		// this instance's mode.
		generationListeners.stream().forEach(l -> l.beforeGenerate(resource, getGenerationMode()));
	}

	@Override
	protected void fireAfterGenerate(JavaResource resource) {
		super.fireAfterGenerate(resource);
		generationListeners.stream().forEach(l -> l.afterGenerate(resource, getGenerationMode()));
	}

	public static void addStaticGenerationListener(IGenerationListener listener) {
		// Static listeners are notified by every SourceManager instance until removed.
		generationListeners.addImpl(listener);
	}

	public static void removeStaticGenerationListener(IGenerationListener listener) {
		generationListeners.removeImpl(listener);
	}

	@Deprecated
	public IModelGenerationContext getContext() {
		// Returns the live context, so changes made through it affect later generation in this
		// instance.
		return context;
	}

	/**
	 * Inner class that reads and updates the enclosing manager's state, including the 3D image
	 * maps and the mode.
	 */
	private class ModelGenerationContext implements IModelGenerationContext {

		private boolean showAll;
		private OMActiveObjectClass topLevelAoc;

		public PreprocessedObject3D getPreprocessedObject3D(OMObject3D obj) {
			// Goes through generateObject3D, so a generator asking for an object image also
			// updates the file and color maps.
			return ExceptionUtil.uncheck(() -> SourceManager.this.generateObject3D(obj));
		}

		public boolean isVisible3DObject(OMObject3D object) {
			if(this.showAll){
				return true;
			}
			// Before setRenderParams is called, showAll is false and topLevelAoc is null, so an
			// object counts as visible only when getParentAoc returns null.
			if (topLevelAoc == ModelUtilities.getParentAoc(object)){
				return true;
			}
			return false;
		}

		/**
		 * Filled only while generateActiveObjectClass runs; any class not being generated gets
		 * null from the getter below.
		 */
		final Map<OMActiveObjectClass, PreprocessedSDVariables> preprocessedVariables = new HashMap<>();

		public PreprocessedSDVariables getPreprocessedSDVariables(OMActiveObjectClass aoc) {
			return preprocessedVariables.get(aoc);
		}

		public long getMode() {
			return SourceManager.this.getMode();
		}

		public void setRenderParams(OMActiveObjectClass topLevelAoc, boolean showAllObjects) {
			this.topLevelAoc = topLevelAoc;
			this.showAll = showAllObjects;
		}

		public OMActiveObjectClass getTopLevelActiveObjectClass() {
			return topLevelAoc;
		}
		
	}

	private static final int MAX_CAD_SIZE_MULTIPLIER = 10;
	private static final int MIN_CAD_PIXELS = 20000;
	/**
	 * Last generated layer info per CAD file; it lets unchanged files skip generation and decides
	 * which old folders survive cleanup.
	 */
	private Map<String, CADInfo> cadInfos = new HashMap<>();

	/**
	 * The set holds the visible layers of one CAD file, with the merged invert vote and the
	 * drawing size next to it.
	 */
	private static class CADInfo extends HashSet<CADInfo.CADLayerInfo> {

		private static final long serialVersionUID = 5378218712713912767L;

		public static class CADLayerInfo {

			private String name;
			private Integer color;

			public CADLayerInfo(String name, Integer color) {
				this.name = name;
				this.color = color;
			}
		}
		/**
		 * Running sum of the drawings' invert votes; isInverted reads its sign.
		 */
		private int invertCount = 0;
		private int width = 0;
		private int height = 0;

		private boolean isInverted() {
			// Zero counts as inverted, so an equal number of inverted and normal drawings renders
			// inverted.
			return invertCount >= 0;
		}		
	}
}
