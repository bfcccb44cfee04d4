// Stand-in for the 3D renderer registry of the modelling IDE.
package com.miremex.graphics3d;

public class RendererRegistry {

	public static Renderer getRendererForFile(String fileName) {
		return getRendererForFile(fileName, null);
	}

	/** A renderer whose bounds and default images show the pose's group of vertices. */
	public static Renderer getRendererForFile(String fileName, String animationPose) {
		return new Renderer(fileName, animationPose);
	}
}
