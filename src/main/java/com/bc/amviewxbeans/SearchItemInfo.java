/*
 * Holds one search value and operator code; GetRegEx returns the value unchanged for every
 * operator, or null when none was set.
 */
package com.bc.amviewxbeans;

public class SearchItemInfo {

	// Attributes
	public	String	m_strSearchValue = null;
	public	int		m_nSearchOp = 0;


	// Constructor
	public SearchItemInfo() {
		super();
	}

	public	String	GetRegEx() {
		String	strSearchTmp = "";

		if (1 != m_nSearchOp)
			strSearchTmp = m_strSearchValue;
		else
			strSearchTmp = m_strSearchValue;

		return strSearchTmp;
	}

	
}
