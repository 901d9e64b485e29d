package com.melsanor.core;

import java.io.Serializable;

/**
 * Options of a markup file conversion: the target markup format.
 */
public class MarkupConvertOptions implements Serializable {

	static final long serialVersionUID = -7342904559717050132L;

	/**
	 * 0 until a target format is set. The value is not checked.
	 */
	private int targetFormat = 0;

	public void setTargetFormat(int format) {
		targetFormat = format;
	}
}
