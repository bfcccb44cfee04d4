// Stand-in for the 3D renderer of the modelling IDE (a renderer is not rebuilt here).
package com.miremex.graphics3d;

import org.eclipse.swt.graphics.ImageData;

import com.miremex.objectmodel.elements.geometry.OMRectangle;

public class Renderer {

	/** A rendered image. */
	public interface RenderedImage {
		ImageData getImageData();
	}

	public boolean isValid() {
		throw new UnsupportedOperationException();
	}

	public OMRectangle getScaledBounds(int axisOrder, float zoom) {
		throw new UnsupportedOperationException();
	}

	public RenderedImage getImage(int axisOrder, float zoom, String colorMapping) {
		throw new UnsupportedOperationException();
	}

	public RenderedImage getImage(int axisOrder, float zoom, String colorMapping, String animationPose) {
		throw new UnsupportedOperationException();
	}
}
