package com.miremex.codegen.markup;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;

import com.miremex.objectmodel.elements.OMAbstractModelElement;

import lombok.Getter;

/**
 * A generated Java source: the element it is generated from, its file and the places of the
 * element's members in it.
 */
@Getter
public class JavaResource {
	private final OMAbstractModelElement element;
	private final IFile sourceFile;
	/** The file on disk, for a source written outside the workspace. */
	private Path sourcePath;
	private final List<ICodePlace> codePlaces = new ArrayList<>();

	public JavaResource(OMAbstractModelElement element, IFile sourceFile) {
		this.element = element;
		this.sourceFile = sourceFile;
	}

	public JavaResource(OMAbstractModelElement element, Path sourcePath) {
		this(element, (IFile) null);
		this.sourcePath = sourcePath;
	}
}
