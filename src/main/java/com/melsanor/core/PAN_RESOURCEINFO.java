package com.melsanor.core;

import java.io.Serializable;

/**
 * A resource a document needs (font, external reference, linked file...): its type, its ID, its
 * name, the paths to search it in and how to recognize it, its state (1 found, 2 substituted,
 * other values missing), the files it was resolved to and the paths it resolved to on the client
 * and on the server.
 */
public class PAN_RESOURCEINFO implements Serializable {

	static final long serialVersionUID = -3399580962213474120L;

	private int type;
	private String identifier;
	private String name;
	private int state;
	private String searchPaths = null;
	private String regExPattern = null;
	private String magicString = null;
	/**
	 * By default at most one file is wanted.
	 */
	private int maxResults = 1;
	private boolean checked = false;
	private String resolvedPath = null;
	private String serverResolvedPath = null;
	private ResourceFile[] resolvedFiles = null;

	/**
	 * Creates a resource.
	 * @param type type of the resource
	 * @param identifier ID of the resource
	 * @param name name of the resource
	 * @param state 1 found, 2 substituted, other values missing
	 */
	public PAN_RESOURCEINFO(int type, String identifier, String name, int state) {
		this.type = type;
		this.identifier = identifier;
		this.name = name;
		this.state = state;
	}

	/** Creates a copy; the array of resolved files is copied, the files themselves are shared. */
	public PAN_RESOURCEINFO(PAN_RESOURCEINFO r) {
		// Every field is copied, and only resolvedFiles gets its own array.
		this(r.type, r.identifier, r.name, r.state);
		searchPaths = r.searchPaths;
		regExPattern = r.regExPattern;
		magicString = r.magicString;
		maxResults = r.maxResults;
		checked = r.checked;
		resolvedPath = r.resolvedPath;
		serverResolvedPath = r.serverResolvedPath;
		// The clone lets either copy replace entries of its array without touching the other.
		// Changes to a shared ResourceFile show in both.
		if (r.resolvedFiles != null)
			resolvedFiles = r.resolvedFiles.clone();
	}

	public int getType() {
		return type;
	}

	/** Returns the ID of the resource. */
	public String getIdentifier() {
		return identifier;
	}

	/** Same as <code>getIdentifier</code>. */
	public String getStringID() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Returns 1 if the resource was found, 2 if substituted, another value if missing. */
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/** Tells whether the resource was neither found nor substituted. */
	public boolean isMissing() {
		// Any state other than 1 and 2, including 0 and negative values, counts as missing.
		return state != 1 && state != 2;
	}

	/** Tells whether the resource is marked to go with the document. */
	public boolean isChecked() {
		return checked;
	}

	/** Returns the search paths, separated by ';'. */
	public String getSearchPaths() {
		return searchPaths;
	}

	public void setSearchPaths(String paths) {
		searchPaths = paths;
	}

	/** Returns the pattern the file name must match, or null. */
	public String getRegExPattern() {
		return regExPattern;
	}

	/** Returns the string the file content must hold, or null. */
	public String getMagicString() {
		return magicString;
	}

	/** Returns the largest number of files to find. */
	public int getMaxResults() {
		return maxResults;
	}

	public String getResolvedPath() {
		return resolvedPath;
	}

	public void setResolvedPath(String path) {
		resolvedPath = path;
	}

	public String getServerResolvedPath() {
		return serverResolvedPath;
	}

	public void setServerResolvedPath(String path) {
		serverResolvedPath = path;
	}

	/** Returns the files the resource was resolved to, or null. */
	public ResourceFile[] getResolvedFiles() {
		return resolvedFiles;
	}

	/**
	 * Unlike the copy constructor, this stores the array as given, not copied.
	 */
	public void setResolvedFiles(ResourceFile[] files) {
		resolvedFiles = files;
	}

	/** Tells whether one of the resolved files is selected. */
	public boolean hasSelectedFile() {
		// A null array or null entries count as no selection.
		for (int i = 0; resolvedFiles != null && i < resolvedFiles.length; i++)
			if (resolvedFiles[i] != null && resolvedFiles[i].isSelected())
				return true;
		return false;
	}
}
