/*
 * Tests write a placed IntelliStamp through MarkupFixture, read the bytes back and compare the
 * rebuilt spec and its attribute specs field by field. A second test only places a stamp, with no
 * write or read, and checks the values its attributes get from a date default. Both build a stamp
 * over the rectangle (100,100,200,100) named "Approval" and hand it two DMSAttributeSpec entries
 * in a fixed order, so attributes[0] and attributes[1] refer to them by position.
 */
package com.melsanor.markupbean;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import org.junit.jupiter.api.Test;

/**
 * A placed IntelliStamp keeps its definition in the markup file: name, image name, default size,
 * and per attribute its DMS mapping, value, permissions, position and text box.
 */
class MarkupIntelliStampTest {

	@Test
	void placedStampKeepsItsAttributesInTheMarkupFile() throws Exception {
		MarkupFixture f = new MarkupFixture();
		IntelliStampSpec spec = new IntelliStampSpec(f.bean.getMarkupEntitySpec(), new PAN_Rectangle(100, 100, 200, 100), "Approval");
		spec.setMetafileName("approval.wmf");
		spec.setStampSize(new PAN_CtlPoint(2, 1), 1);
		spec.setStampFixedSize(true);
		DMSAttributeSpec approver = new DMSAttributeSpec("Approver", new String[] { "J. Doe" }, new PAN_CtlPoint(0.1, 0.2));
		approver.setDmsName("CSI_Approver");
		approver.setPermissions(DMSAttributeSpec.PERM_READ | DMSAttributeSpec.PERM_WRITE);
		approver.setTextSize(new PAN_CtlPoint(0.5, 0.2));
		approver.setTextAlignment(4);
		DMSAttributeSpec note = new DMSAttributeSpec("Note", new String[] { "first" }, new PAN_CtlPoint(0.1, 0.6));
		note.setPermissions(DMSAttributeSpec.PERM_HIDDEN);
		spec.setAttributes(new DMSAttributeSpec[] { approver, note });
		f.add(spec);

		// Only one entity was added, so index 0 of the read-back active layer is the stamp.
		MarkupEntity read = MarkupFixture.read(f.write(), false).getActiveLayer().getEntities()[0];
		// The cast to IntelliStampSpec holds only if reading rebuilt the stamp kind, so a wrong
		// entity type fails here rather than at the asserts.
		IntelliStampSpec back = (IntelliStampSpec) ((MarkupEntityImpl) read).getFullEntitySpec();
		assertEquals("Approval", back.getName());
		assertEquals("approval.wmf", back.getMetafileName());
		assertEquals(new PAN_CtlPoint(2, 1), back.getStampSize(null));
		assertEquals(1, back.getStampSizeUnit());
		assertTrue(back.isStampFixedSize());
		DMSAttributeSpec[] attributes = back.getAttributes();
		assertEquals(2, attributes.length);
		DMSAttributeSpec a = attributes[0];
		assertEquals("Approver", a.getName());
		assertEquals("CSI_Approver", a.getDmsName());
		assertEquals("J. Doe", a.getValue());
		assertEquals(approver.getPermissions(), a.getPermissions());
		assertEquals(new PAN_CtlPoint(0.1, 0.2), a.getLocation(null));
		assertEquals(new PAN_CtlPoint(0.5, 0.2), a.getTextSize(null));
		assertEquals(4, a.getTextAlignment());
		DMSAttributeSpec n = attributes[1];
		assertEquals("Note", n.getName());
		// The note attribute never had a DMS name or text size set, so each must come back null
		// rather than as an empty or zero value.
		assertNull(n.getDmsName());
		assertTrue(n.isHidden());
		assertNull(n.getTextSize(null));
	}

	@Test
	void placedStampFillsEveryAttributeAfterOneTheFontCannotShow() {
		MarkupFixture f = new MarkupFixture();
		IntelliStampSpec spec = new IntelliStampSpec(f.bean.getMarkupEntitySpec(), new PAN_Rectangle(100, 100, 200, 100), "Approval");
		// The value is empty and the default is DATE_TOKEN, so the stamp has to fill it in when
		// placed.
		DMSAttributeSpec signed = new DMSAttributeSpec("Signed", new String[] { "" }, new PAN_CtlPoint(0.1, 0.2));
		signed.setDefaultValue(MarkupIntelliStamp.DATE_TOKEN);
		signed.setDateFormat("yyyy\u5e74M\u6708d\u65e5");
		DMSAttributeSpec year = new DMSAttributeSpec("Year", new String[] { "old" }, new PAN_CtlPoint(0.1, 0.6));
		year.setDefaultValue(MarkupIntelliStamp.DATE_TOKEN);
		year.setDateFormat("yyyy");
		spec.setAttributes(new DMSAttributeSpec[] { signed, year });
		spec.setDefaultSizeUsed(true);

		MarkupEntity placed = f.add(spec);
		DMSAttributeSpec[] attributes = ((IntelliStampSpec) ((MarkupEntityImpl) placed).getFullEntitySpec()).getAttributes();
		// Year uses the format "yyyy", so its stored "old" must become the current year, for
		// example "2024". It comes after Signed in the array, so this passes only if filling
		// Signed does not stop the attributes after it.
		assertEquals(String.valueOf(java.time.Year.now().getValue()), attributes[1].getValue());
	}
}
