/*
 * Builds stamps with the designer's StampProfile, writes them as text, and parses that text with
 * the viewer's IntelliStampProfile. It then compares every stamp and attribute setting. A second
 * case checks stamps that are resizable or have no size, and a profile of more than 64 stamps.
 */
package com.melsanor.designer;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.markupbean.DMSAttributeSpec;
import com.melsanor.markupbean.IntelliStampProfile;
import com.melsanor.markupbean.IntelliStampSpec;
import com.melsanor.markupbean.MarkupBean;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * The stamp profile format written by the designer and read by the viewer (and by the designer
 * when it opens a profile): every stamp and attribute setting the designer edits comes back.
 */
class StampProfileTest {

	/**
	 * Builds a stamp with no markup bean, an empty attribute array and the default font, so a test
	 * that sets nothing else still has a font and attributes to write.
	 */
	private static IntelliStampSpec stamp(String name) {
		IntelliStampSpec stamp = new IntelliStampSpec((MarkupBean) null, null, name);
		stamp.setAttributes(new DMSAttributeSpec[0]);
		stamp.setFont(Graphics2DFactory.getDefaultFont());
		return stamp;
	}

	/**
	 * Each round trip crosses from the writer class to the parser class through plain text, rather
	 * than reading back the same object.
	 */
	private static IntelliStampProfile reread(StampProfile written) {
		StringWriter text = new StringWriter();
		written.write(text);
		IntelliStampProfile read = new IntelliStampProfile();
		read.parseDefinition(new StringReader(text.toString()), null);
		return read;
	}

	@Test
	void everyStampAndAttributeSettingComesBack() {
		IntelliStampSpec stamp = stamp("Review");
		// The size and its unit are set together; the unit 2 comes back through getStampSizeUnit.
		stamp.setStampSize(new PAN_CtlPoint(30, 12.5), 2);
		stamp.setStampFixedSize(true);
		stamp.setEntityReadOnly(true);
		stamp.setIsotropic(false);
		stamp.setMetafileName("review.wmf");
		stamp.setFont(Graphics2DFactory.createFont("Serif", 1, 0.0, 14));
		DMSAttributeSpec status = new DMSAttributeSpec("Status", new String[0], new PAN_CtlPoint(0.25, 0.75));
		status.setValueType("string");
		status.setDefaultValue("<not defined>");
		status.setDmsName("CSI_Status");
		status.setMultiValue(true);
		status.setConstrained(true);
		status.setPickList(new String[] { "open", "closed" });
		status.setTextSize(new PAN_CtlPoint(0.5, 0.125));
		status.setTextAlignment(8);
		// Three permission flags are OR-ed into one mask; the hidden bit is checked below both
		// through the whole mask and through isHidden.
		status.setPermissions(DMSAttributeSpec.PERM_HIDDEN | DMSAttributeSpec.PERM_READ_ONCE | DMSAttributeSpec.PERM_WRITE);
		DMSAttributeSpec date = new DMSAttributeSpec("Date", new String[0], new PAN_CtlPoint(0, 0.5));
		// This attribute's default is not checked below; only its format, permissions, missing
		// text size and visibility are.
		date.setDefaultValue("$date");
		date.setDateFormat("yyyy-MM-dd");
		date.setPermissions(DMSAttributeSpec.PERM_READ | DMSAttributeSpec.PERM_MODIFY);
		stamp.setAttributes(new DMSAttributeSpec[] { status, date });
		StampProfile profile = new StampProfile();
		profile.getStamps().add(stamp);

		IntelliStampSpec back = reread(profile).getStamps().get(0);
		assertEquals("Review", back.getName());
		assertEquals(new PAN_CtlPoint(30, 12.5), back.getStampSize(null));
		assertEquals(2, back.getStampSizeUnit());
		assertTrue(back.isStampFixedSize());
		assertTrue(back.isEntityReadOnly());
		assertFalse(back.isIsotropic());
		assertEquals("review.wmf", back.getMetafileName());
		CFont font = back.getFont();
		assertEquals("Serif", font.getName());
		assertEquals(1, font.getStyle(), "bold, stored as weight 700");
		assertEquals(14, font.getHeight(), 1e-9);

		DMSAttributeSpec[] attributes = back.getAttributes();
		assertEquals(2, attributes.length);
		DMSAttributeSpec s = attributes[0];
		assertEquals("Status", s.getName());
		assertEquals(new PAN_CtlPoint(0.25, 0.75), s.getLocation(null));
		assertEquals("string", s.getValueType());
		assertEquals("<not defined>", s.getDefaultValue());
		assertEquals("CSI_Status", s.getDmsName());
		assertTrue(s.isMultiValue());
		assertTrue(s.isConstrained());
		assertArrayEquals(new String[] { "open", "closed" }, s.getPickList());
		assertEquals(new PAN_CtlPoint(0.5, 0.125), s.getTextSize(null));
		assertEquals(8, s.getTextAlignment());
		assertEquals(status.getPermissions(), s.getPermissions());
		assertTrue(s.isHidden());
		DMSAttributeSpec d = attributes[1];
		assertEquals("yyyy-MM-dd", d.getDateFormat());
		assertEquals(DMSAttributeSpec.PERM_READ | DMSAttributeSpec.PERM_MODIFY, d.getPermissions());
		// The text size was never set on this attribute, so it reads back as none rather than as a
		// zero size.
		assertNull(d.getTextSize(null));
		assertFalse(d.isHidden());
	}

	@Test
	void resizableOrUnsizedStampsAndMoreThanSixtyFourStamps() {
		StampProfile profile = new StampProfile();
		// 65 stamps, one more than 64, show whether the writer keeps going past 64.
		for (int i = 0; i < 65; i++) {
			profile.getStamps().add(stamp("Stamp " + i));
		}
		// Only the first stamp gets a size, with unit 1 and no fixed-size flag, so it reads back
		// as resizable; the second has no size at all.
		profile.getStamps().get(0).setStampSize(new PAN_CtlPoint(1, 1), 1);

		IntelliStampProfile back = reread(profile);
		assertEquals(65, back.getStamps().size(), "every stamp is written");
		assertFalse(back.getStamps().get(0).isStampFixedSize());
		assertNull(back.getStamps().get(1).getStampSize(null));
		// The last stamp's name confirms that order is kept to the end.
		assertEquals("Stamp 64", back.getStamps().get(64).getName());
	}
}
