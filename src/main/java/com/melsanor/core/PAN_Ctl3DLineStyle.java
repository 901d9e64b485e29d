package com.melsanor.core;

/**
 * Defines the drawing style used to draw linear items.
 */
public class PAN_Ctl3DLineStyle {
	/**
	 * Both pattern kinds answer whether the line is solid; the style holds exactly one kind at a
	 * time, or none.
	 */
	private interface Pattern2 {
		public boolean isSolid2();
	}
	
	/**
	 * The pattern used to draw lines.
	 */
	private Pattern2 pattern;
	/**
	 * The width of the line.
	 */
	private byte lineWidth;
	
	/**
	 * Pixel-space line pattern storage.
	 */
	private class PixelPattern implements Pattern2 {
		private short pattern = 0;
		private byte scale = 0;
		
		PixelPattern () {}
		PixelPattern (short pattern, byte scale) {
			this.pattern = pattern;
			this.scale = scale;
		}
		
		@Override
		public boolean isSolid2() {
			// Only the 16-bit pattern with all bits set counts as solid; the mask keeps a negative
			// short from sign-extending.
			return (pattern & 0xffff) == 0xffff;
		}
		final byte getScale() {
			return scale;
		}
		final short getPattern() {
			return pattern;
		}
	}
	
	/**
	 * World-space line pattern storage.
	 */
	private class WorldPattern implements Pattern2 {
		private double[] values = null;
		
		WorldPattern () {}
		WorldPattern (double[] values) {
			this.values = values;
		}
		
		@Override
		public boolean isSolid2() {
			// A missing dash array is never solid; otherwise any negative entry makes the pattern
			// non-solid, so an empty array counts as solid.
			if (values==null) return false;
			for (int i=0; i<values.length; i++) if (values[i]<0) return false;
			return true;
		}
		final double[] getValues() {
			return values;
		}
	}
	
	/**
	 * Class constructor.
	 */
	public PAN_Ctl3DLineStyle () {
		this.pattern = null;
		this.lineWidth = 0;
	}
	
	/**
	 * Class constructor.
	 * 
	 * @param pixelPattern
	 * @param pixelScale
	 * @param lineWidth
	 */
	public PAN_Ctl3DLineStyle (short pixelPattern, byte pixelScale, byte lineWidth) {
		// The pattern is cleared before setPixel, which then always installs a pixel pattern.
		this.pattern = null;
		this.lineWidth = 0;
		setPixel(pixelPattern, pixelScale, lineWidth);
	}
	
	/**
	 * Class constructor.
	 * 
	 * @param worldPattern
	 * @param lineWidth
	 */
	public PAN_Ctl3DLineStyle (double[] worldPattern, byte lineWidth) {
		this.pattern = null;
		this.lineWidth = 0;
		// setWorld ignores a null array, so this constructor can leave the style with no pattern
		// and width zero.
		setWorld(worldPattern, lineWidth);
	}
	
	/**
	 * Indicates whether the line pattern is specified in world-space (3D).
	 */
	public final boolean isWorldSpace() {
		return pattern instanceof WorldPattern;
	}
	
	/**
	 * Indicates whether the line pattern is specified in pixel-space (2D).
	 */
	public final boolean isPixelSpace() {
		return pattern instanceof PixelPattern;
	}
	
	/**
	 * Indicates whether the line style has a solid pattern or not.
	 * 
	 * @return a boolean value, true when line pattern is solid.
	 */
	public final boolean isSolid() {
		// Throws NullPointerException when no pattern has been set, as after the default
		// constructor or a null world pattern.
		return pattern.isSolid2();
	}
	
	/**
	 * Fetches the width of the lines.
	 * 
	 * @return Returns the width
	 */
	public final byte width() {
		return lineWidth;
	}
	
	/**
	 * Sets the line pattern to a pixel-based pattern.
	 * 
	 * @param pixelPattern
	 * @param pixelScale
	 * @param lineWidth
	 * @return always true.
	 */
	public boolean setPixel (short pixelPattern, byte pixelScale, byte lineWidth) {
		pattern = new PixelPattern(pixelPattern, pixelScale);
		this.lineWidth = lineWidth;
		return true;
	}
	
	/**
	 * Fetch the pattern scale value.
	 * @exception NoSuchFieldException Thrown if the pattern is not in a pixel-based format.
	 */
	public final byte pixelScale() throws NoSuchFieldException {
		// Also thrown when no pattern is set, since null is neither pixel nor world space.
		if (!isPixelSpace()) throw new NoSuchFieldException("Linestyle pattern is not pixel-space!");
		return ((PixelPattern)pattern).getScale();
	}
	
	/**
	 * Fetch the pattern value.
	 * 
	 * @exception NoSuchFieldException Thrown if the pattern is not in a pixel-based format.
	 */
	public final short pixelPattern()  throws NoSuchFieldException {
		if (!isPixelSpace()) throw new NoSuchFieldException("Linestyle pattern is not pixel-space!");
		return ((PixelPattern)pattern).getPattern();
	}
	
	/**
	 * Sets the line pattern to a world-space dash pattern.
	 * 
	 * @param worldPattern An array of doubles for Off-On segments
	 * @param lineWidth
	 * @return false if the pattern is null, true otherwise.
	 */
	public boolean setWorld (double[] worldPattern, byte lineWidth) {
		// A null array leaves both the previous pattern and the previous width unchanged.
		if (worldPattern==null) return false;
		// The array is kept by reference, so later changes by the caller alter this style.
		pattern = new WorldPattern(worldPattern);
		this.lineWidth = lineWidth;
		return true;
	}
		
	/**
	 * Fetches the world-space stipple pattern.
	 * 
	 * @return an array of doubles storing Off-On segments
	 * @exception NoSuchFieldException Thrown if the pattern is not in world-space.
	 */
	public final double[] worldPattern()  throws NoSuchFieldException {
		if (!isWorldSpace()) throw new NoSuchFieldException("Linestyle pattern is not world-space!");
		return ((WorldPattern)pattern).getValues();
	}
}
