/*
 * Loads hotspot definitions from an XML stream into a shared list of holders, then applies display
 * and hit-test operations across that list. Init builds a namespace-aware, validating DOM parser
 * once, with external entities off, and reuses it; it parses the stream, resets the list, and
 * reads the manual tag list before the normal one. InitFromList makes one holder per TagInstance.
 * InitHotSpot fills in its text attributes, and InitHotSpotRect fills in its page and bounds from
 * the first ForLayout child. Bounds are stored as hex bit patterns decoded by
 * ConvertHexStrToDouble. The public list can be null after Init or ClearHotspots, so every loop
 * method checks it first, and AddHolder recreates it.
 */
package com.bc.amviewxbeans;

import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Point;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HotSpotsHandler {

	// Attributes
	private DocumentBuilder	m_builder = null;
	/**
	 * Starts empty, is set to null by Init and ClearHotspots, and is recreated on demand by
	 * InitFromList and AddHolder; insertion order fixes both the "HS_" names and which hotspot
	 * wins a hit test.
	 */
	public ArrayList<HotSpotHolder>	m_HotSpotsList = new ArrayList<HotSpotHolder>();


	// Constructor
	public HotSpotsHandler() {
		// Nothing to do
	}


	// Reads the high 32 bits from chars 0-7 and the low 32 bits from chars 9-16
	public static double ConvertHexStrToDouble(String strHex) {

		// Also returned when either half is not valid hex, since the catch only logs.
		double	dbRes = 0.0;

		try {
			// Char 8 is the separator and is skipped. A string shorter than 17 chars throws and
			// the method returns 0.0.
			String	strHigh = strHex.substring(0, 8);
			String	strLow = strHex.substring(9, 17);
			// The high part is shifted left 32 bits and ORed with the low part to rebuild the raw
			// IEEE 754 bit pattern. For example, "3FF00000 00000000" gives 0x3FF0000000000000,
			// which is 1.0.
			long lBits = (Long.parseLong(strHigh, 16) << 32) | Long.parseLong(strLow, 16);
			dbRes = Double.longBitsToDouble(lBits);
		}
		catch(Exception ex) {
			System.out.println("HotSpotsHandler.ConvertHexStrToDouble Exception " + ex.toString());
			System.out.println("String to Convert " + strHex);
			ex.printStackTrace();
		}
		return dbRes;
	}



	/**
	 * Writes the raw bits as lowercase hex with no separator and no leading zeros, so 1.0 gives
	 * "3ff0000000000000" and 0.0 gives "0"; "" is returned only if the try fails.
	 */
	public static String ConvertDoubleToHexString(double doubleInput) {
		String	strRes = "";

		try {
			long 	doubleAsLong = Double.doubleToRawLongBits(doubleInput);
    		strRes = Long.toHexString(doubleAsLong);
		}
		catch(Exception ex) {
			System.out.println("HotSpotsHandler.ConvertHexStrToDouble Exception " + ex.toString());
			System.out.println("Double to Convert " + doubleInput);
			ex.printStackTrace();
		}
		return strRes;
	}




	/**
	 * Returns true in every path, including a null element or a parse exception, because fRes
	 * starts true and the catch leaves it alone; fields assigned before an exception keep their
	 * new values.
	 */
	public boolean InitHotSpotRect(HotSpotHolder pHolder, Element elemForLayout) {

		boolean	fRes = true;
		if (elemForLayout != null) {
			try {
				String	strValue = elemForLayout.getAttribute("layout");
				// The page is stored zero-based: GetNumHotspotsCurrForPage adds one before
				// comparing it with the viewer page.
				if (strValue != null)
					pHolder.m_lPageNum = Integer.parseInt(strValue);
				strValue = elemForLayout.getAttribute("minX");
				if (strValue != null)
					pHolder.m_dbLeft = HotSpotsHandler.ConvertHexStrToDouble(strValue);
				strValue = elemForLayout.getAttribute("minY");
				if (strValue != null)
					pHolder.m_dbTop = HotSpotsHandler.ConvertHexStrToDouble(strValue);
				strValue = elemForLayout.getAttribute("maxX");
				if (strValue != null)
					pHolder.m_dbRight = HotSpotsHandler.ConvertHexStrToDouble(strValue);
				strValue = elemForLayout.getAttribute("maxY");
				if (strValue != null)
					pHolder.m_dbBottom = HotSpotsHandler.ConvertHexStrToDouble(strValue);
				fRes = true;
			}
			catch(Exception ex) {
				System.out.println("HotSpotsHandler.InitHotSpotRect Exception " + ex.toString());
				ex.printStackTrace();
			}
		}
		return fRes;
	}

	/**
	 * Returns false when the element is null, when no ForLayout descendant exists, or when an
	 * exception is thrown, and otherwise the result of InitHotSpotRect; a false result makes
	 * InitFromList drop the holder.
	 */
	public boolean InitHotSpot(HotSpotHolder pHolder, Element elemTagInstance) {

		boolean	fRes = false;

		if (elemTagInstance != null) {
			try {
				String	strValue = elemTagInstance.getAttribute("tag");
				if (strValue != null)
					pHolder.m_strTip = strValue;

				strValue = elemTagInstance.getAttribute("objectID");
				if (strValue != null)
					pHolder.m_strID = strValue;

				strValue = elemTagInstance.getAttribute("type");
				if (strValue != null)
					pHolder.m_strInfo = strValue;				

				// Find layout node
				NodeList lstTmp = elemTagInstance.getElementsByTagName("ForLayout");
				if (lstTmp != null) {
					if (lstTmp.getLength() > 0) {
						Node nodeTmp = lstTmp.item(0);
						if (nodeTmp != null) {
							// getElementsByTagName only returns elements, so the cast holds.
							Element	elemForLayout = (Element) nodeTmp;

							fRes = InitHotSpotRect(pHolder, elemForLayout);
						}
					}
				}

			}
			catch(Exception ex) {
				System.out.println("HotSpotsHandler.InitHotSpot Exception " + ex.toString());
				ex.printStackTrace();
			}
		}
		return fRes;
	}

	/**
	 * Needs exactly one element named strListName; zero or several are skipped. Every path returns
	 * true, so Init always goes on to the second list. Each holder is named "HS_" plus the list
	 * size at that moment, so numbering runs across both lists: with two manual hotspots, the
	 * first normal one is "HS_2".
	 */
	public boolean InitFromList(Document document, String strListName, 
			boolean fManual, VueBean vb) {

		boolean	fRes = true;

		// Get tag list
		NodeList lstManual = document.getElementsByTagName(strListName);	
		if (lstManual == null || lstManual.getLength() != 1)
			return true;		// Nothing to initialize

		
		Node nodeManual = lstManual.item(0);
		if (nodeManual != null) {
			// Extract tag instance 
			Element	elemManual = (Element) nodeManual;
			NodeList lst = elemManual.getElementsByTagName("TagInstance");
			if (lst != null) {
				// Init nulls the list before calling here, so the first list with instances
				// recreates it; if neither list has any, it stays null.
				if (lst.getLength() > 0) {
					// Go over items
					if (m_HotSpotsList == null)
						m_HotSpotsList = new ArrayList<HotSpotHolder>();
					int	nNum = lst.getLength();
					if (nNum > 0) {
						for (int i = 0; i < nNum; i++) {
							Node nodeTmp = lst.item(i);
							if (nodeTmp != null) {
								Element	elemTmp = (Element) nodeTmp;
								HotSpotHolder pNewHolder = new HotSpotHolder();
								
								pNewHolder.m_strName = "HS_" + m_HotSpotsList.size();

								pNewHolder.m_VueBean = vb;
								pNewHolder.m_fManual = fManual;
								
								// Get all attributes
								fRes = InitHotSpot(pNewHolder, elemTmp);
								// A failed instance is logged by its loop index and not added, so
								// it uses up no "HS_" number.
								if (fRes)
									m_HotSpotsList.add(pNewHolder);
								else
									System.out.println("Init hotspot number is false " + i);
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
	 * Returns false only when building or parsing throws, and then the exception is dropped and
	 * the list keeps its previous contents; otherwise it returns the always-true result of
	 * InitFromList.
	 */
	public boolean Init(InputStream is, VueBean vb) {
		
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
			Document document = m_builder.parse(is);
			// The list is reset only after a successful parse, so hotspots from an earlier stream
			// do not carry over.
			if (document != null) {
				// Initialize definition information
				m_HotSpotsList = null;

				//  Go over all items
				fRes = InitFromList(document, "TagListManual", true, vb);
				if (fRes)
					fRes = InitFromList(document, "TagList", false, vb);				
			}
		}
		catch (Exception e) {
		}

		int	nNum = 0;
		if (m_HotSpotsList != null)
			nNum = m_HotSpotsList.size();
		System.out.println("InitFromList: Number of HS = " + nNum);

		return fRes;
	}



	/**
	 * Null holders are ignored, so the list never gains a null entry from here.
	 */
	public void AddHolder(HotSpotHolder pNewHolder) {
		if (pNewHolder == null)
			return;

		if (m_HotSpotsList == null)
			m_HotSpotsList = new ArrayList<HotSpotHolder>();
		m_HotSpotsList.add(pNewHolder);
	}


	/**
	 * Like the other loop methods below, this does nothing while the list is null and skips null
	 * entries.
	 */
	public void SetVisible(boolean fVisible) {
		if (m_HotSpotsList == null)
			return;

		int nLen = m_HotSpotsList.size();
		for (int i = 0; i < nLen; i++) {
			HotSpotHolder	pHolder = m_HotSpotsList.get(i);
			if (pHolder != null)
				pHolder.m_fVisible = fVisible;
		}
	}

	public void SetColor(Color clr) {
		if (m_HotSpotsList == null)
			return;

		int nLen = m_HotSpotsList.size();
		for (int i = 0; i < nLen; i++) {
			HotSpotHolder	pHolder = m_HotSpotsList.get(i);
			if (pHolder != null)
				pHolder.SetColor(clr);
		}
	}


	public void	SetNotDrawn() {
		if (m_HotSpotsList == null)
			return;

		int nLen = m_HotSpotsList.size();
		for (int i = 0; i < nLen; i++) {
			HotSpotHolder	pHolder = m_HotSpotsList.get(i);
			if (pHolder != null)
				pHolder.SetNotDrawn();
		}		
	}



	public void	UpdateHotspots(Point point) {
		if (m_HotSpotsList == null)
			return;

		int nLen = m_HotSpotsList.size();
		for (int i = 0; i < nLen; i++) {
			HotSpotHolder	pHolder = m_HotSpotsList.get(i);
			if (pHolder != null)
				pHolder.Update(point);
		}
	}

	/**
	 * Returns the first holder in list order whose InHotSpot accepts the point, so where hotspots
	 * overlap the earlier one wins: after Init, manual ones come before the rest. Returns null
	 * when nothing matches or the list is null.
	 */
	public HotSpotHolder	GetHolder(Point point) {
		HotSpotHolder	pHolder = null;

		if (m_HotSpotsList == null)
			return pHolder;

		int nLen = m_HotSpotsList.size();
		for (int i = 0; i < nLen; i++) {
			HotSpotHolder pHolderTmp = m_HotSpotsList.get(i);
			if (pHolderTmp != null) {
				if (pHolderTmp.InHotSpot(point)) {
					pHolder = pHolderTmp;
					break;
				}
			}
		}
		return pHolder;
	}


	/**
	 * Reads the current page from the first holder's VueBean and uses it for all holders; Init
	 * gives every holder the same bean.
	 */
	public int	GetNumHotspotsCurrForPage() {
		int	nNum = 0;
		if (m_HotSpotsList == null || m_HotSpotsList.isEmpty())
			return nNum;

		// Get VueBean
		HotSpotHolder pHolder0 = m_HotSpotsList.get(0);
		VueBean	vb = pHolder0.m_VueBean;
		int	nPage = vb.getPage();

		// Get number of hotspots on the current page
		int nLen = m_HotSpotsList.size();
		for (int i = 0; i < nLen; i++) {
			HotSpotHolder pHolderTmp = m_HotSpotsList.get(i);
			if (pHolderTmp != null) {
				// Example: a holder with m_lPageNum 0 is counted when the viewer reports page 1.
				if (pHolderTmp.m_lPageNum + 1 == nPage)
					nNum++;				
			}
		}
		return nNum;		
	}

	/**
	 * After this the loop methods return early until AddHolder or Init creates a new list.
	 */
	public void	ClearHotspots() {
		if (m_HotSpotsList != null)
			m_HotSpotsList.clear();
		m_HotSpotsList = null;
	}

}
