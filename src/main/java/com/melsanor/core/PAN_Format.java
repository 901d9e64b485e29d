package com.melsanor.core;

import java.io.Serializable;

/**
 * A file format the server can convert to: its name, the conversion module, the file extension,
 * the format type and hints, the fixed output size (0 when the size can be chosen), the color
 * depths it supports and its sub-formats.
 */
public class PAN_Format implements Serializable {

	static final long serialVersionUID = -1784063397546101253L;

	private String name;
	private String module;
	private String extension;
	private int type;
	private int hints;
	private int fixedWidth;
	private int fixedHeight;
	private int[] colorDepth;
	private PAN_Format[] subFormats;

	public String getName() {
		return name;
	}

	/** Returns the name of the conversion module. */
	public String getModule() {
		return module;
	}

	public String getExtension() {
		return extension;
	}

	public int getType() {
		return type;
	}

	public int getHints() {
		return hints;
	}

	/** Returns the fixed output width, or 0 if the width can be chosen. */
	public int getFixedWidth() {
		return fixedWidth;
	}

	/** Returns the fixed output height, or 0 if the height can be chosen. */
	public int getFixedHeight() {
		return fixedHeight;
	}

	/** Returns the color depths supported, or null. */
	public int[] getColorDepth() {
		return colorDepth;
	}

	/** Returns the sub-formats, or null. */
	public PAN_Format[] getSubFormats() {
		return subFormats;
	}

	/**
	 * Finds a format by the name of its conversion module (case ignored).
	 * @param formats the formats
	 * @param module the module name
	 * @return the index of the format, or 0 if none matches
	 */
	public static int getFormatID(PAN_Format[] formats, String module) {
		// A null array or module skips the loop. Like no match, it yields 0, the index of the
		// first format, so a miss selects the first format.
		for (int i = 0; formats != null && module != null && i < formats.length; i++)
			if (module.equalsIgnoreCase(formats[i].module))
				return i;
		return 0;
	}
}
