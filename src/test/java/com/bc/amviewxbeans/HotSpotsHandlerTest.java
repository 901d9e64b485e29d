/*
 * Each test builds its input in memory and checks the parsed result through the fields the readers
 * fill. HotSpotsHandler.Init reads bytes from an InputStream, with null as its second argument,
 * while SearchStringInfo.Init takes the XML text directly. No file or viewer is involved, and
 * ConvertHexStrToDouble is also called on its own.
 */
package com.bc.amviewxbeans;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The host hands the add-on its hotspots and its search strings as XML. HotSpotsHandler reads
 * the hotspots of TagListManual and TagList, SearchStringInfo the items of SearchCollection.
 * Coordinates are IEEE doubles written as two groups of eight hex digits.
 */
class HotSpotsHandlerTest {

	/**
	 * The placed instances are expected in document order: the TagListManual valve at index 0 and
	 * the TagList pump at index 1.
	 */
	private static final String HOTSPOTS = "<?xml version=\"1.0\"?>\n"
			+ "<Hotspots>"
			+ "<TagListManual>"
			+ "<TagInstance tag=\"Valve V-101\" objectID=\"V-101\" type=\"valve\">"
			+ "<ForLayout layout=\"0\" minX=\"40590000 00000000\" minY=\"40490000 00000000\""
			+ " maxX=\"40690000 00000000\" maxY=\"4062C000 00000000\"/>"
			+ "</TagInstance>"
			// without a layout there is no place for the hotspot: it is left out
			+ "<TagInstance tag=\"Note\" objectID=\"N-1\" type=\"note\"/>"
			+ "</TagListManual>"
			+ "<TagList>"
			+ "<TagInstance tag=\"Pump P-7\" objectID=\"P-7\" type=\"pump\">"
			+ "<ForLayout layout=\"2\" minX=\"40340000 00000000\" minY=\"40290000 00000000\""
			+ " maxX=\"4072C000 00000000\" maxY=\"4052C000 00000000\"/>"
			+ "</TagInstance>"
			+ "</TagList>"
			+ "</Hotspots>";

	/**
	 * Each SearchItem pairs a value with an operator number, and a LogicalAND of 1 is expected to
	 * set m_fLogicalAND.
	 */
	private static final String SEARCH = "<?xml version=\"1.0\"?>\n"
			+ "<Search>"
			+ "<SearchCollection>"
			+ "<SearchItem><SearchValue>V-1[0-9]+</SearchValue><SearchOperator>1</SearchOperator></SearchItem>"
			+ "<SearchItem><SearchValue>P-7</SearchValue><SearchOperator>0</SearchOperator></SearchItem>"
			+ "</SearchCollection>"
			+ "<LogicalAND>1</LogicalAND>"
			+ "</Search>";

	@Test
	void hotspotXmlGivesOneHolderPerPlacedTag() {
		HotSpotsHandler handler = new HotSpotsHandler();

		assertTrue(handler.Init(new ByteArrayInputStream(HOTSPOTS.getBytes(StandardCharsets.UTF_8)), null));
		// There are three TagInstance elements but only two holders, because the Note instance has
		// no ForLayout.
		assertEquals(2, handler.m_HotSpotsList.size());

		HotSpotHolder valve = handler.m_HotSpotsList.get(0);
		// Names follow the position in the list, so the pump that comes second is HS_1.
		assertEquals("HS_0", valve.m_strName);
		// The flag tells the sections apart: true for TagListManual, false for TagList.
		assertTrue(valve.m_fManual);
		assertEquals("Valve V-101", valve.m_strTip);
		assertEquals("V-101", valve.m_strID);
		assertEquals("valve", valve.m_strInfo);
		// The layout attribute becomes the page number, so "0" gives 0 here and "2" gives 2 for
		// the pump.
		assertEquals(0, valve.m_lPageNum);
		assertEquals(100.0, valve.m_dbLeft);
		assertEquals(50.0, valve.m_dbTop);
		assertEquals(200.0, valve.m_dbRight);
		assertEquals(150.0, valve.m_dbBottom);

		HotSpotHolder pump = handler.m_HotSpotsList.get(1);
		assertEquals("HS_1", pump.m_strName);
		assertFalse(pump.m_fManual);
		assertEquals("P-7", pump.m_strID);
		assertEquals(2, pump.m_lPageNum);
		assertEquals(20.0, pump.m_dbLeft);
		assertEquals(12.5, pump.m_dbTop);
		assertEquals(300.0, pump.m_dbRight);
		assertEquals(75.0, pump.m_dbBottom);

		// a box definition for the viewer's hotspot manager, built from the same values
		assertTrue(valve.GetDefinition(false).startsWith("DEFINITION_BOX=#100.0 #50.0 #200.0 #150.0;"));

		handler.ClearHotspots();
		// ClearHotspots sets the list itself to null rather than emptying it, so later code must
		// not assume it is still there.
		assertNull(handler.m_HotSpotsList);
	}

	@Test
	void searchXmlGivesTheSearchStringsAndTheirJoin() {
		SearchStringInfo info = new SearchStringInfo();

		assertTrue(info.Init(SEARCH));
		assertTrue(info.m_fLogicalAND);
		assertEquals(2, info.m_SearchInfoCollection.size());
		assertEquals("V-1[0-9]+", info.m_SearchInfoCollection.get(0).m_strSearchValue);
		assertEquals(1, info.m_SearchInfoCollection.get(0).m_nSearchOp);
		// GetRegEx returns the search value unchanged, both for operator 1 here and for operator 0
		// below.
		assertEquals("V-1[0-9]+", info.m_SearchInfoCollection.get(0).GetRegEx());
		assertEquals("P-7", info.m_SearchInfoCollection.get(1).GetRegEx());
		assertEquals(0, info.m_SearchInfoCollection.get(1).m_nSearchOp);
	}

	@Test
	void hexCoordinatesAreTheBitsOfADouble() {
		// assertEquals on doubles compares exactly, so the hex must give precisely the double that
		// the literal 100.1 stands for.
		assertEquals(100.1, HotSpotsHandler.ConvertHexStrToDouble("40590666 66666666"));
		assertEquals(-2.5, HotSpotsHandler.ConvertHexStrToDouble("C0040000 00000000"));
	}
}
