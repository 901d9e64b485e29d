package com.melsanor.core;

import java.io.Serializable;

/**
 * A request for, and the answer with, a chunk of an entity list of a 2D drawing: the list name,
 * the index of the first entity of the chunk, the number of entities in it, the total number of
 * entities of the list (-1 while unknown) and the data of the chunk.
 */
public class EntityListData implements Serializable {

	static final long serialVersionUID = 6116049263373650182L;

	private String listName;
	private int startIndex;
	private int numberOfEntities = 0;
	/**
	 * -1 marks the total as unknown. isFullyLoaded answers false until a total is set.
	 */
	private int totalNumberOfEntities = -1;
	private byte[] data = null;

	/**
	 * Creates a request.
	 * @param listName name of the entity list
	 * @param startIndex index of the first entity wanted
	 */
	public EntityListData(String listName, int startIndex) {
		this.listName = listName;
		this.startIndex = startIndex;
	}

	/** Creates a copy (the data is shared). */
	public EntityListData(EntityListData d) {
		listName = d.listName;
		startIndex = d.startIndex;
		numberOfEntities = d.numberOfEntities;
		totalNumberOfEntities = d.totalNumberOfEntities;
		// The array itself is shared, so writing into it changes the data of both objects.
		data = d.data;
	}

	public String getListName() {
		return listName;
	}

	public void setListName(String name) {
		listName = name;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int index) {
		startIndex = index;
	}

	public int getNumberOfEntities() {
		return numberOfEntities;
	}

	public void setNumberOfEntities(int count) {
		numberOfEntities = count;
	}

	/** Returns the number of entities of the list, or -1 while unknown. */
	public int getTotalNumberOfEntities() {
		return totalNumberOfEntities;
	}

	public void setTotalNumberOfEntities(int count) {
		totalNumberOfEntities = count;
	}

	public byte[] getData() {
		return data;
	}

	/** Sets the data of the chunk and the number of entities in it. */
	public void setData(byte[] data, int numberOfEntities) {
		// The count is set together with the data, so isFullyLoaded judges the chunk that was just
		// stored.
		this.data = data;
		this.numberOfEntities = numberOfEntities;
	}

	/** Tells whether the chunk reaches the end of the list. */
	public boolean isFullyLoaded() {
		// For start 90, 10 entities and a total of 100, 90 + 10 >= 100 gives true. With a total of
		// -1 the answer is false whatever the chunk holds.
		return totalNumberOfEntities >= 0 && startIndex + numberOfEntities >= totalNumberOfEntities;
	}
}
