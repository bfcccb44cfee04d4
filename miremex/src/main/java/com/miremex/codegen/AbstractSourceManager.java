package com.miremex.codegen;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;

import com.miremex.codegen.markup.ICodePlace;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.support.ModelWorkSupport;

import lombok.SneakyThrows;

/**
 * Writes a model's generated sources into its Eclipse project.
 */
public abstract class AbstractSourceManager extends BaseSourceManager {
	protected AbstractSourceManager(OMModel model, ModelWorkSupport workSupport, long mode) {
		super(model, workSupport, mode);
	}

	/**
	 * {@code src/<package path>} of the model's project, created when missing.
	 */
	public IFolder getModelPackageFolder() {
		return workSupport.getPackageFolder();
	}

	public IFolder getGenSourcesFolder() {
		return workSupport.getSourceFolder();
	}

	/**
	 * Creates or replaces the element's source as UTF-8. The listeners receive the resource with
	 * the markups on it before and after it is written.
	 */
	@SneakyThrows
	public void saveJavaResource(OMAbstractModelElement element, String code, List<ICodePlace> markups) {
		JavaResource resource = workSupport.getJavaResource(element, getGenerationMode());
		resource.getCodePlaces().addAll(markups);
		fireBeforeGenerate(resource);
		IFile file = resource.getSourceFile();
		file.write(code.getBytes(StandardCharsets.UTF_8), true, false, false, null);
		file.setCharset(StandardCharsets.UTF_8.name(), null);
		fireAfterGenerate(resource);
	}
}
