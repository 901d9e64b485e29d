package com.melsanor.core;

import java.io.Serializable;

/**
 * What a document is converted to: the output format and sub-format, the output file, whether an
 * existing file is overwritten and whether the conversion is a rendition. The object to ask about
 * cancelling stays on the side that made the options; it does not travel with them.
 */
public abstract class ConvertOptions implements Serializable {

	static final long serialVersionUID = -5190727447001349615L;

	private String format = null;
	private int subFormatID = 0;
	private String fileName = null;
	private boolean overwrite = false;
	private boolean rendition = false;
	/**
	 * Transient: after deserialization this is null, so the receiving side must not rely on it to
	 * cancel.
	 */
	private transient Cancelable cancelable = null;

	/** Returns the name of the conversion module of the output format. */
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getSubFormatID() {
		return subFormatID;
	}

	public void setSubFormatID(int id) {
		subFormatID = id;
	}

	/** Returns the path of the output file. */
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String name) {
		fileName = name;
	}

	/** Returns the folder of the output file (the file name up to its last separator). */
	public String getOutputDir() {
		if (fileName == null)
			return null;
		// Whichever separator comes last counts. "a/b\\c.txt" gives "a\\b"… rather "a/b", and a
		// bare name gives "". A name starting with its only separator, as in "/x", also gives "".
		int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return sep < 0 ? "" : fileName.substring(0, sep);
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	/** Tells whether the output is a rendition kept by the server. */
	public boolean isRendition() {
		return rendition;
	}

	public void setRendition(boolean rendition) {
		this.rendition = rendition;
	}

	public Cancelable getCancelable() {
		return cancelable;
	}

	public void setCancelable(Cancelable c) {
		cancelable = c;
	}
}
