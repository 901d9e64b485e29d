package com.melsanor.jvue3d.gl;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Loads a texture image and converts it to a buffer to be used with OpenGL
 */
public class TextureLoader {

	/**
	 * Create a texture image from a buffered image
	 *
	 * @param image the source image
	 * @return TextureImage
	 */
	public static TextureImage createTexture(BufferedImage image) {

		// Both original dimensions are kept and stored below as the scaled size, so callers still
		// get the source extent after any resize.
		int width = image.getWidth();
		int height = image.getHeight();

		// scale image only if neither dimension is already the next power of 2
		int new_width = nextPowerOfTwo(width);
		int new_height = nextPowerOfTwo(height);
		// Scaling happens only when both sides are off a power of two; a 300x256 image is passed
		// through unscaled with width 300.
		if ((new_width != width) && (new_height != height)) {
			image = scaleImage(image, new_width, new_height);
		}

		// bpp is a flag, not a byte count: 1 means four bytes per pixel with alpha, 0 means three
		// (RGB).
		int bpp;
		int bufferSize;
		if (image.getColorModel().hasAlpha()) {
			bpp = 1; // bEnableAlpha
			bufferSize = image.getWidth() * image.getHeight() * 4;
		} else {
			bpp = 0;
			bufferSize = image.getWidth() * image.getHeight() * 3;
		}
		ByteBuffer imageBuffer = ByteBuffer.allocateDirect(bufferSize);

		// Rows are written bottom-up so the first row in the buffer is the image's last row,
		// matching OpenGL's lower-left texture origin.
		for (int y = image.getHeight() - 1; y >= 0; y--) {
			for (int x = 0; x < image.getWidth(); x++) {
				// getRGB returns ARGB packed in an int; the bytes are reordered here to R, G, B,
				// then A.
				int rgb = image.getRGB(x, y);
				imageBuffer.put((byte) ((rgb >> 16) & 0xFF));
				imageBuffer.put((byte) ((rgb >> 8) & 0xFF));
				imageBuffer.put((byte) ((rgb) & 0xFF));
				if (bpp == 1) {
					imageBuffer.put((byte) ((rgb >> 24) & 0xFF));
				}
			}
		}
		// Resets the position to zero after filling so the reader starts at the first byte.
		imageBuffer.rewind();

		TextureImage textureImage = new TextureImage(imageBuffer, image.getWidth(), image.getHeight(), bpp);
		textureImage.setScaledWidth(width);
		textureImage.setScaledHeight(height);
		return textureImage;
	}

	/**
	 * Load texture image from a resource or a file
	 *
	 * @param imagePath resource or file path
	 * @return TextureImage, or null if the image could not be decoded
	 * @throws IOException
	 */
	public static TextureImage loadTexture(String imagePath) throws IOException {
		InputStream inputStream = openStream(imagePath);
		BufferedImage image = ImageIO.read(inputStream);
		// ImageIO.read gives null for an unrecognised format; that null is passed to the caller
		// instead of reaching createTexture.
		return image != null ? createTexture(image) : null;
	}

	/**
	 * Load texture image from a stream
	 *
	 * @param inputStream stream holding the image data
	 * @return TextureImage
	 * @throws IOException
	 */
	public static TextureImage loadTextureFromStream(InputStream inputStream) throws IOException {
		BufferedImage image = ImageIO.read(inputStream);
		// As in loadTexture, a null image from ImageIO.read is passed to the caller instead of
		// reaching createTexture.
		return image != null ? createTexture(image) : null;
	}

	/**
	 * Open a stream from a resource file or a file
	 *
	 * @param imagePath resource or file path
	 * @return InputStream
	 * @throws IOException
	 */
	private static InputStream openStream(String imagePath) throws IOException {
		// A classpath resource is tried first; the plain file path is used only when no resource
		// matches.
		InputStream inputStream = TextureLoader.class.getResourceAsStream(imagePath);
		if (inputStream == null) {
			inputStream = new BufferedInputStream(new FileInputStream(imagePath));
		}
		return inputStream;
	}

	private static BufferedImage scaleImage(BufferedImage source, int width, int height) {
		AffineTransform tx = new AffineTransform();
		tx.scale((double) width / source.getWidth(), (double) height / source.getHeight());
		AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
		source = op.filter(source, null);

		return source;
	}

	/**
	 * Returns at least 2, so 0 and 1 both map to 2; 5 gives 8 and 8 stays 8.
	 */
	private static int nextPowerOfTwo(int number) {
		int result = 2;
		while (result < number) {
			result *= 2;
		}
		return result;
	}
}
