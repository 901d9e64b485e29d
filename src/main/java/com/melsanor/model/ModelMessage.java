package com.melsanor.model;

import com.melsanor.core.EntityListData;

/**
 * A message sent to a RemoteVue2DModel.
 */
class ModelMessage {
	/**
	 * An update message. Contains serialized entities.
	 */
	final static int KIND_UPDATE = 1;

	/**
	 * A message informing the model that entity lists have been loaded.
	 */
	final static int KIND_ENTITY_LIST_LOADED = 2;

	/**
	 * The kind of message.
	 */
	private int kind;

	/**
	 * The start index for an update message.
	 */
	private int startIndex;

	/**
	 * The end index for an update message.
	 */
	private int endIndex;

	/**
	 * The total count of entities for an update message.
	 */
	private int totalCount;

	/**
	 * Any serialized entity data for an update message.
	 */
	private byte[] data;

	/**
	 * Info about entity lists.
	 */
	private EntityListData[] entityLists;

	/**
	 * Creates a new <code>ModelMessage</code> with the specified kind and entity list data.
	 * 
	 * @param kind
	 *            the kind of the message
	 * @param info
	 *            the entity list descriptions
	 */
	ModelMessage(int kind, EntityListData[] info) {
		// Used for entity-list-loaded messages. Index, count and data stay zero or null.
		this.kind = kind;
		entityLists = info;
	}

	/**
	 * Creates a new <code>ModelMessage</code> with the specified kind, start index, end index, total entity count, and data. The entityLists field
	 * (intended for messages sent when entity lists have been loaded) is set to null.
	 * 
	 * @param kind
	 *            the kind of the message
	 * @param startIndex
	 *            the starting index in an update message (included in the data)
	 * @param endIndex
	 *            the ending index in an update message (not included in the data)
	 * @param totalCount
	 *            the total number of entities
	 * @param data
	 *            some number of serialized entities starting at the specified start index in an update message
	 */
	ModelMessage(int kind, int startIndex, int endIndex, int totalCount,
			byte[] data) {
		// Used for update messages. entityLists stays null, so readers must check the kind before
		// using either group of fields.
		this.kind = kind;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.totalCount = totalCount;
		this.data = data;
	}

	/**
	 * Gets the kind of the message.
	 * 
	 * @return the kind of the message
	 */
	int getKind() {
		return kind;
	}

	/**
	 * Gets the starting index in an update message (included in the data).
	 * 
	 * @return the starting index in an update message (included in the data)
	 */
	int getStartIndex() {
		return startIndex;
	}

	/**
	 * Gets the ending index in an update message (not included in the data).
	 * 
	 * @return the ending index in an update message (not included in the data)
	 */
	int getEndIndex() {
		return endIndex;
	}

	/**
	 * Gets the total number of entities.
	 * 
	 * @return the total number of entities
	 */
	int getTotalCount() {
		return totalCount;
	}

	/**
	 * Gets the data of the update message.
	 * 
	 * @return the data of the update message
	 */
	byte[] getData() {
		return data;
	}

	/**
	 * Gets the EntityListData descriptions.
	 * 
	 * @return the EntityListData descriptions
	 */
	EntityListData[] getEntityLists() {
		return entityLists;
	}
}
