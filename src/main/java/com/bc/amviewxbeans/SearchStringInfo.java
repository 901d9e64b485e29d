/*
 * Parses an XML search description given as a string into a list of SearchItemInfo entries plus an
 * AND flag. Init builds the parser once and reuses it, parses the string, resets the collection,
 * fills it through InitCollection, and then reads LogicalAND. InitCollection turns each SearchItem
 * under the single SearchCollection into an item through InitSearchItem, which reads the
 * SearchValue text and the integer SearchOperator.
 */
package com.bc.amviewxbeans;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SearchStringInfo {

	// Attributes
	private DocumentBuilder		m_builder = null;

	/**
	 * Null until a SearchCollection with at least one SearchItem is read; Init also resets it to
	 * null, so callers must check.
	 */
	public	ArrayList<SearchItemInfo>	m_SearchInfoCollection = null;

	/**
	 * Init never resets this, so a later string without LogicalAND keeps the earlier value.
	 */
	public	boolean		m_fLogicalAND = false;

	// Constructor
	public SearchStringInfo() {
		super();
	}


	/**
	 * Returns false only when building or parsing throws; then the collection keeps its previous
	 * contents and LogicalAND is not read. Otherwise it returns InitCollection's result, which is
	 * always true.
	 */
	public boolean Init(String strSearchInfo) {
		
		boolean	fRes = false;

		try {
			// Create builder
			if (m_builder == null) {
				// Initialize Document Builder Factory
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setValidating(true);
				// Do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
				// Create the builder
				m_builder = factory.newDocumentBuilder();
				if (m_builder == null)
					return false;
			}

			// Parse it
			InputSource	is = new InputSource(new StringReader(strSearchInfo));
			Document document = m_builder.parse(is);			
			// The collection is reset only after a successful parse.
			if (document != null) {
				// Initialize definition information
				m_SearchInfoCollection = null;

				//  Go over all items
				fRes = InitCollection(document, "SearchCollection");

				// Initialize logic operation
				NodeList lstInfo = document.getElementsByTagName("LogicalAND");
				if (lstInfo != null) {
					// LogicalAND is read only when exactly one such element exists.
					if (lstInfo.getLength() == 1) {
						Node	nodeInfo = lstInfo.item(0);
						if (nodeInfo != null) {
							Element	elemInfo = (Element) nodeInfo;
							if (elemInfo != null) {
								String	strValue = elemInfo.getTextContent();
								// Any non-empty text other than exactly "0" sets AND, so "1" gives
								// true and " 0" with a space also gives true, since the text is
								// not trimmed.
								if (strValue != null && !strValue.isEmpty())
									m_fLogicalAND = !strValue.equals("0");						
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
			System.out.println("Exception on InitSerachInfo " + ex.toString());
			ex.printStackTrace();
		}

		int	nNum = 0;
		if (m_SearchInfoCollection != null)
			nNum = m_SearchInfoCollection.size();
		System.out.println("InitSearchInfo: Number of items = " + nNum);
		
		return fRes;
	}



	/**
	 * Needs exactly one element named strListName; otherwise nothing is read. Items that fail are
	 * logged by loop index and skipped. Every path returns true.
	 */
	private boolean InitCollection(Document document, String strListName) {

		boolean	fRes = true;

		// Get collection list
		NodeList lstManual = document.getElementsByTagName(strListName);	
		if (lstManual == null || lstManual.getLength() != 1)
			return true;		// Nothing to initialize

		
		Node nodeManual = lstManual.item(0);
		if (nodeManual != null) {
			// Extract search items
			Element	elemManual = (Element) nodeManual;
			NodeList lst = elemManual.getElementsByTagName("SearchItem");
			if (lst != null) {
				if (lst.getLength() > 0) {
					// Go over items
					if (m_SearchInfoCollection == null)
						m_SearchInfoCollection = new ArrayList<SearchItemInfo>();
					int	nNum = lst.getLength();
					if (nNum > 0) {
						for (int i = 0; i < nNum; i++) {
							Node nodeTmp = lst.item(i);
							if (nodeTmp != null) {
								Element	elemTmp = (Element) nodeTmp;
								SearchItemInfo pItem = new SearchItemInfo();
								// Get item values
								fRes = InitSearchItem(pItem, elemTmp);
								if (fRes)
									m_SearchInfoCollection.add(pItem);
								else
									System.out.println("Init search item is false " + i);
							}
						}
						return true;
					}
				}
			}
		}

		return true;
	}



	/**
	 * Each field is read only when exactly one matching child exists; otherwise it keeps its
	 * default of null or 0. Operator text that Integer.parseInt rejects, such as " 1" with a
	 * space, throws and returns false, so the item is dropped.
	 */
	public boolean InitSearchItem(SearchItemInfo pItem, Element elemTagInstance) {

		boolean	fRes = false;

		if (elemTagInstance != null) {
			try {
				// Find search value node
				NodeList lst = elemTagInstance.getElementsByTagName("SearchValue");			
				if (lst != null) {
					if (lst.getLength() == 1) {
						// Get content
						Node nodeTmp = lst.item(0);
						pItem.m_strSearchValue = nodeTmp.getTextContent();
					}
				}

				// Find search operator node
				lst = elemTagInstance.getElementsByTagName("SearchOperator");
				if (lst != null) {
					if (lst.getLength() == 1) {
						// Get content
						Node nodeTmp = lst.item(0);
						String	strValue = nodeTmp.getTextContent();
						// A null operator text leaves m_nSearchOp at 0.
						if (strValue != null)
							pItem.m_nSearchOp = Integer.parseInt(strValue);
					}
				}
				fRes = true;
			}
			catch(Exception ex) {
				System.out.println("InitSearchItem Exception " + ex.toString());
				ex.printStackTrace();
			}
		}
		return fRes;
	}


}
