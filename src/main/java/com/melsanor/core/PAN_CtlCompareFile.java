package com.melsanor.core;

import java.io.Serializable;

/**
 * Represents a file that supports comparison.
 */
public class PAN_CtlCompareFile extends PAN_CtlImportFile implements Serializable {
	static final long serialVersionUID = 4770133954003982257L;
	
	/**
	 * The ID of each entity in the first set.
	 */
	private int[] m_set1;
	/**
	 * The ID of each entity in the second set.
	 */
	private int[] m_set2;
	
	/**
	 * The results of the comparison.
	 */
	private CompareState[] m_cmpState;
	
	/**
	 * All comparison data starts null until set.
	 */
	public PAN_CtlCompareFile () {
		super();
		m_set1     = null;
		m_set2     = null;
		m_cmpState = null;
	}
	
	public PAN_CtlCompareFile (DocID docID) {
		super(docID);
		m_set1     = null;
		m_set2     = null;
		m_cmpState = null;
	}
	
	public PAN_CtlCompareFile (PAN_CtlCompareFile cmp) {
		super(cmp);
		// The arrays are shared with the source, not copied; changing an element in one file shows
		// in the other.
		m_set1     = cmp.m_set1;
		m_set2     = cmp.m_set2;
		m_cmpState = cmp.m_cmpState;
	}

	public void setComparisonResults(CompareState[] cmpState) {
		m_cmpState = cmpState;
	}
	
	public CompareState[] getComparisonResults() {
		return m_cmpState;
	}
	
	public void setFirstSet(int[] set1) {
		m_set1 = set1;
	}
	
	public int[] getFirstSet() {
		return m_set1;
	}

	public void setSecondSet(int[] set2) {
		m_set2 = set2;
	}
	
	public int[] getSecondSet() {
		return m_set2;
	}
}
