package com.melsanor.jvue3d.gl;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * PMI text drawn as bitmap glyphs in screen space, after the scene.
 */
class TextLabel {
	/** screen bounds of the text, in pixels from the lower left corner of the view */
	private final Rectangle bounds;

	/** the glyphs of the characters, filled in after the label is created */
	private final Glyph[] glyphs;

	private final Color foreground;

	/** fill color drawn behind the text, or null */
	private final Color background;

	private final boolean underlined;

	/**
	 * The glyph array is stored as passed, not copied, so glyphs filled in after construction show
	 * through getGlyphs.
	 */
	TextLabel(Rectangle bounds, Glyph[] glyphs, Color foreground, Color background,
		boolean underlined) {
		this.bounds = bounds;
		this.glyphs = glyphs;
		this.foreground = foreground;
		this.background = background;
		this.underlined = underlined;
	}

	Rectangle getBounds() {
		return bounds;
	}

	/**
	 * Returns the stored array itself; writing into it changes this label.
	 */
	Glyph[] getGlyphs() {
		return glyphs;
	}

	Color getForeground() {
		return foreground;
	}

	Color getBackground() {
		return background;
	}

	boolean isUnderlined() {
		return underlined;
	}
}
