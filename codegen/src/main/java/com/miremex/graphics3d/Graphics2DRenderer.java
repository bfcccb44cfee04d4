/*
 * Nothing can be drawn or encoded until prepareRendering has made the ARGB image and its graphics.
 * After that, getGraphics2D hands out the graphics and getPngImage encodes the image. dispose
 * releases the graphics and drops both, so drawing again needs a new prepareRendering.
 */
package com.miremex.graphics3d;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

/**
 * Draws into an image in memory and gives it as PNG.
 */
public class Graphics2DRenderer {
	private BufferedImage image;
	private Graphics2D graphics;

	public void prepareRendering(int width, int height) {
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		graphics = image.createGraphics();
	}

	public Graphics2D getGraphics2D() {
		return graphics;
	}

	/**
	 * SneakyThrows lets the checked IOException of ImageIO.write pass out without a throws clause.
	 */
	@SneakyThrows
	public byte[] getPngImage() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	public void dispose() {
		if (graphics != null) {
			graphics.dispose();
		}
		graphics = null;
		image = null;
	}
}
