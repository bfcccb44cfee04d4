// Stand-in for the 3D renderer registry of the modelling IDE.
package com.miremex.graphics3d;

public class RendererRegistry {

	public static Renderer getRendererForFile(String fileName) {
		throw new UnsupportedOperationException();
	}

	public static Renderer getRendererForFile(String fileName, String animationPose) {
		throw new UnsupportedOperationException();
	}
}
