package com.miremex.objectmodel.elements;

import com.miremex.dxf.RendererRegistry;

/**
 * The workspace the models live in; it holds the renderers of CAD files.
 */
public class MireMexWorkspace {
	private static final MireMexWorkspace WORKSPACE = new MireMexWorkspace();

	private final RendererRegistry cadRendererRegistry = new RendererRegistry();

	public static MireMexWorkspace getWorkspace() {
		return WORKSPACE;
	}

	public RendererRegistry getCadRendererRegistry() {
		return cadRendererRegistry;
	}
}
