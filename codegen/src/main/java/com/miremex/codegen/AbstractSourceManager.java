package com.miremex.codegen;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.miremex.codegen.markup.ICodePlace;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.support.ModelWorkSupport;

import lombok.SneakyThrows;

/**
 * Writes a model's generated sources into its folder on disk: "src/<package path>".
 */
public abstract class AbstractSourceManager extends BaseSourceManager {
	protected AbstractSourceManager(OMModel model, ModelWorkSupport workSupport, long mode) {
		super(model, workSupport, mode);
	}

	/**
	 * The model's source root, created when missing.
	 */
	@SneakyThrows
	public Path getGenSourcesFolder() {
		return Files.createDirectories(Path.of(model.getModelFolder(), "src"));
	}

	/**
	 * The folder of the model's package under the source root, created when missing.
	 */
	@SneakyThrows
	public Path getModelPackageFolder() {
		return Files.createDirectories(getGenSourcesFolder().resolve(model.getJavaPackageName().replace('.', '/')));
	}

	/**
	 * Writes the element's source as "<element name>.java" in the model package; the listeners
	 * hear about it before and after, with the places of its members.
	 */
	@SneakyThrows
	public void saveJavaResource(OMAbstractModelElement element, String code, List<ICodePlace> markups) {
		JavaResource resource = new JavaResource(element, getModelPackageFolder().resolve(element.getName() + ".java"));
		resource.getCodePlaces().addAll(markups);
		fireBeforeGenerate(resource);
		Files.writeString(resource.getSourcePath(), code, StandardCharsets.UTF_8);
		fireAfterGenerate(resource);
	}
}
