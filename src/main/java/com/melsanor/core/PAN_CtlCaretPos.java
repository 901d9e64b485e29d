package com.melsanor.core;

import java.io.Serializable;

/**
 * Stores the caret position within the text of a flow on a document page.
 */
public class PAN_CtlCaretPos implements Serializable {
	static final long serialVersionUID = -617618825950441955L;
	
	/**
	 * The page number.
	 */
	private int m_page;
	/**
	 * The flow number.
	 */
	private int m_flow;
	/**
	 * The position within the flow.
	 */
	private int m_offset;
	/**
	 * The mark offset; if text is selected, represents the "anchor"
	 * position.
	 */
	private int m_markOffset;
	
	/**
	 * Default constructor.
	 */
	public PAN_CtlCaretPos () {
		// The default position is page 1, flow 0, offset 0, with no selection.
		this(1, 0, 0, 0);
	}
	
	/**
	 * Constructor; the mark offset equals the offset.
	 * 
	 * @param page	The page.
	 * @param flow	The flow.
	 * @param offset	The offset within the flow.
	 */
	public PAN_CtlCaretPos (int page, int flow, int offset) {
		// Mark equal to offset means an empty selection.
		this(page, flow, offset, offset);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param page	The page.
	 * @param flow	The flow.
	 * @param offset	The offset within the flow.
	 * @param markOffset	The mark offset.
	 */
	public PAN_CtlCaretPos (int page, int flow, int offset, int markOffset) {
		super();
		m_page       = page;
		m_flow       = flow;
		m_offset     = offset;
		m_markOffset = markOffset;
	}
	
	/**
	 * Constructor creates a copy of the given document position.
	 * 
	 * @param	pos		The document position to clone.
	 */
	public PAN_CtlCaretPos (PAN_CtlCaretPos pos) {
		super();
		m_page       = pos.m_page;
		m_flow       = pos.m_flow;
		m_offset     = pos.m_offset;
		m_markOffset = pos.m_markOffset;
	}
	
	/**
	 * Returns the page.
	 * 
	 * @return	The page.
	 */
	public int getPage() {
		return m_page;
	}
	
	/**
	 * Sets the page.
	 * 
	 * @param	page	The new page.
	 */
	public void setPage(int page) {
		m_page = page;
	}
	
	/**
	 * Returns the flow.
	 * 
	 * @return	The flow.
	 */
	public int getFlow() {
		return m_flow;
	}
	
	/**
	 * Sets the flow.
	 * 
	 * @param	flow	The new flow.
	 */
	public void setFlow(int flow) {
		m_flow = flow;
	}

	/**
	 * Returns the offset within the flow.
	 * 
	 * @return	The offset.
	 */
	public int getOffset() {
		return m_offset;
	}
	
	/**
	 * Sets the offset within the flow.
	 * 
	 * @param	offset	The new offset.
	 */
	public void setOffset(int offset) {
		m_offset = offset;
	}
	
	/**
	 * Returns the mark offset within the flow.
	 * 
	 * @return	The mark offset.
	 */
	public int getMarkOffset() {
		return m_markOffset;
	}
	
	/**
	 * Sets the mark offset within the flow.
	 * 
	 * @param	m		The new mark offset.
	 */
	public void setMarkOffset(int m) {
		m_markOffset = m;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality needs all four fields to match, so two carets at the same offset with different
		// anchors differ. hashCode is not overridden, so equal positions may hash differently.
		if (obj==null || !(obj instanceof PAN_CtlCaretPos)) {
			return false;
		}
		
		PAN_CtlCaretPos pos = (PAN_CtlCaretPos)obj;
		
		return this.m_page   == pos.m_page &&
		       this.m_flow   == pos.m_flow &&
		       this.m_offset == pos.m_offset &&
		       this.m_markOffset == pos.m_markOffset;
	}
}
