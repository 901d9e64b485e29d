package com.melsanor.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A violation found by a design rule check: its brief and full descriptions and the entities
 * involved, each given by its type and name.
 */
public class DRCViolation implements Serializable {

	static final long serialVersionUID = 5204613952874033368L;

	private String briefDescription = null;
	private String description = null;
	/**
	 * The two lists run in parallel: addEntity adds to both, so index i names one entity in each.
	 */
	private ArrayList entityTypes = new ArrayList();
	private ArrayList entityNames = new ArrayList();

	/** Creates a violation with no description and no entities. */
	public DRCViolation() {
	}

	public String getBriefDescription() {
		return briefDescription;
	}

	public void setBriefDescription(String text) {
		briefDescription = text;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String text) {
		description = text;
	}

	/**
	 * Returns the violation as one CSV line: the brief description, the full description, then the
	 * type and the name of each entity involved.
	 */
	public String getCSVDescription() {
		StringBuffer line = new StringBuffer();
		// Every field is quoted, and a null description gives an empty quoted field.
		line.append(csvField(briefDescription)).append(',').append(csvField(description));
		// Entities are counted from entityTypes; both lists always have the same length.
		for (int i = 0; i < entityTypes.size(); i++)
			line.append(',').append(csvField(getEntityType(i))).append(',').append(csvField(getEntityName(i)));
		return line.toString();
	}

	/** Quotes a CSV field: line breaks become spaces and quotes are doubled. */
	private static String csvField(String text) {
		if (text == null)
			text = "";
		// Line breaks become spaces so one violation stays on one line; a"b is written as "a""b".
		return "\"" + text.replace('\r', ' ').replace('\n', ' ').replace("\"", "\"\"") + "\"";
	}

	/** Adds an entity involved. */
	public void addEntity(String type, String name) {
		entityTypes.add(type);
		entityNames.add(name);
	}

	public int getNumOfEntities() {
		return entityTypes.size();
	}

	public String getEntityType(int index) {
		return (String) entityTypes.get(index);
	}

	public String getEntityName(int index) {
		return (String) entityNames.get(index);
	}
}
