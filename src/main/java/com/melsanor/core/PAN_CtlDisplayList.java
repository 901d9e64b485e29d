package com.melsanor.core;

import java.io.Serializable;

/**
 * Describes a display list by its type flag, index and entity type filters.
 */
public class PAN_CtlDisplayList implements Serializable {
	/**
	 * Mask to pull out type from combined index/type value.
	 */
	public final static int PAN_CTLDISPLAYLIST_TYPE            = 0xF0000000;
	/**
	 * Flag that indicates band-based reference type.
	 */
	public final static int PAN_CTLDISPLAYLIST_BAND            = 0x00000000;
	/**
	 * Values are kept in the top four bits so they can be combined with an index in the lower 28
	 * bits; the type is recovered with value & PAN_CTLDISPLAYLIST_TYPE, e.g. 0x20000005 gives the
	 * block flag.
	 */
	public final static int PAN_CTLDISPLAYLIST_ENTITYSET       = 0x10000000;
	/**
	 * Flag that indicates a block-based reference type.
	 */
	public final static int PAN_CTLDISPLAYLIST_BLOCK           = 0x20000000;
	/**
	 * Flag that indicates layer-based references.
	 */
	public final static int PAN_CTLDISPLAYLIST_LAYER           = 0x30000000;
	/**
	 * Flag that indicates entity hyperlink reference.
	 */
	public final static int PAN_CTLDISPLAYLIST_HYPERLINK       = 0x40000000;
	
	/**
	 * The type flag of the list.
	 */
	private int m_flag;
	
	/**
	 * The entity index.
	 */
	private int m_index;
	
	/**
	 * The entity type filters.
	 */
	private String[] m_entityFilter;
	
	/**
	 * The index starts at 0 and the filters at null until set.
	 */
	public PAN_CtlDisplayList (int flag) {
		super();
		m_flag = flag;
	}

	public int getFlag() {
		return m_flag;
	}

	public void setIndex(int index) {
		m_index = index;
	}

	public int getIndex() {
		return m_index;
	}

	public void setEntityTypeFilters(String[] entityFilter) {
		m_entityFilter = entityFilter;
	}

	public String[] getEntityTypeFilters() {
		return m_entityFilter;
	}
}
