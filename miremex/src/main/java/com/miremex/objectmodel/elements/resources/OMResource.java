package com.miremex.objectmodel.elements.resources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.util.FileUtils;

import lombok.Getter;
import lombok.Setter;

/**
 * A file the model uses, named relative to the model folder or absolute.
 */
@Getter
@Setter
public class OMResource extends OMAbstractModelElement {
	private String fileName;
	private ResourceGroupType groupType = ResourceGroupType.OTHER;
	private boolean unused;
	/** The elements that use this resource through a relation of their own. */
	private final List<OMAbstractModelElement> relations = new ArrayList<>();

	public Path getAbsolutePath() {
		return Path.of(FileUtils.makeAbsoluteFileName(fileName, getModel()));
	}

	public boolean isExists() {
		return Files.exists(getAbsolutePath());
	}
}
