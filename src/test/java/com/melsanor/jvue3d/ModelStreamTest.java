package com.melsanor.jvue3d;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.AttributeReader;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.ServerModel.Stream;
import com.melsanor.jvue3d.strategy.BaseFilter;
import com.melsanor.jvue3d.strategy.StrategyContext;
import com.melsanor.jvue3d.strategy.StrategyManager;

/**
 * A 3D page comes from the server as an entity definition table, an entity tree and mesh data
 * answers; the viewer's loader reads them into the page's entities with attributes and geometry.
 */
class ModelStreamTest {

	private static final Object NAME = VueEntityAttributes.ATTRIB_NAME, COLOR = VueEntityAttributes.ATTRIB_COLOR,
			VISIBLE = VueEntityAttributes.ATTRIB_VISIBILITY;

	private ServerModel model = new ServerModel();

	@AfterEach
	void close() {
		model.close();
	}

	private static Object attr(VueEntity entity, Object key) {
		return entity.getEntityAttributes().getEffectiveAttribute(key);
	}

	private static String range(PAN_CtlRange r) {
		return r.getMinX() + " " + r.getMinY() + " " + r.getMinZ() + " - " + r.getMaxX() + " " + r.getMaxY() + " "
				+ r.getMaxZ();
	}

	/** A definition string: its length and its bytes. */
	private static Stream text(Stream s, String text) throws Exception {
		s.out.writeInt(text.length());
		s.out.writeBytes(text);
		return s;
	}

	/**
	 * One entity type by name, "Part", referring to its attribute definitions "Material" (text,
	 * displayable) and "Mass" (number, searchable); no types by index.
	 */
	private static byte[] definitions() throws Exception {
		Stream s = text(new Stream().i(1), "Part").i(2); // the type and its 2 references:
		text(s, "Material").b(0).i(0); // name, not a group, definition 0
		text(s, "Mass").b(0).i(1);
		text(text(text(s.i(2).b(1), "string"), "displayable"), "Material"); // 2 definitions: value type,
		text(text(text(s.b(2), "double"), "searchable"), "Mass"); // its name, kind and label
		return s.i(0).i(0).deflated(); // no groups contained; no types by index
	}

	/** A mesh answer for the group: the box [0,10] x [0,20] x [0,30]. */
	private static byte[] box(int group) throws Exception {
		return new Stream().mesh(group, new Stream().box(0, 0, 0, 10, 20, 30)).i(-1).deflated();
	}

	@Test
	void serverStreamsMakeTheModelTreeWithAttributesAndMeshes() throws Exception {
		model.read(definitions(), Stream.tree(1).part(1, "Block", 5, 0, 0).body(2, 100).end().deflated());
		model.meshes(box(100), 100);

		VueEntity part = model.page.getChildren()[0];
		VueEntity body = part.getChildren()[0];
		assertEquals(VueEntity.TYPE_PART, part.getType());
		assertEquals(VueEntity.TYPE_BODY, body.getType());
		assertSame(body, model.page.getEntity(2));
		assertEquals("Block", attr(part, NAME));
		assertEquals(Color.red, attr(part, COLOR));
		assertEquals(Boolean.TRUE, attr(part, VISIBLE));
		assertEquals("Body 0", attr(body, NAME)); // named by its type when the server sends no name

		assertEquals(Collections.emptyList(), model.errors);
		assertEquals(8, body.getGeometry().getLevel());
		assertEquals("0.0 0.0 0.0 - 10.0 20.0 30.0", range(body.getGeometry().getRange(null)));
		assertEquals("5.0 0.0 0.0 - 15.0 20.0 30.0", range(model.page.getEntityInfo().getBoundingBox(null)));

		VueEntityDefinition definition = model.page.getEntityDefinition("Part");
		assertTrue(definition.isAttributeDefined("Material"));
		assertTrue(definition.isAttributeDefined("Mass"));
		assertFalse(definition.isAttributeDefined("Colour"));
		assertTrue(definition.isSearchable());
	}

	/**
	 * A part whose flags announce density (1), transparency (2), render mode (4), hidden (8) and
	 * its bounding box (32), on layer 3, black, with a missing reference and a description.
	 */
	private static Stream flaggedPart() throws Exception {
		Stream s = Stream.tree(1).node(1 | 2 | 4 | 8 | 32, 1, 0, 1, 3, 0, 0, 3).d(-1, -2, -3, 4, 5, 6); // box
		s.move(0, 0, 0).move(0, 0, 0).i(-4); // part and user matrix, colour -4 (black)
		s.d(7.85).i(4, 12).d(0.25).i(2); // density and its units, transparency, render mode
		s.str(null).str("bolt.prt").b(0, 0); // a string unused here, the missing reference, 2 bytes
		return s.b(1).str("Bolt").str("M8 bolt").i(0).i(0).end(); // named, no modifiers, no children
	}

	@Test
	void nodeFlagsCarryTheirAttributes() throws Exception {
		model.read(flaggedPart().deflated());
		VueEntity part = model.page.getChildren()[0];
		assertEquals("Bolt", attr(part, NAME));
		assertEquals("M8 bolt", attr(part, VueEntityAttributes.ATTRIB_DESCRIPTION));
		assertEquals(Color.black, attr(part, COLOR));
		assertEquals(3, attr(part, VueEntityAttributes.ATTRIB_LAYERINDEX));
		assertEquals(7.85, attr(part, VueEntityAttributes.ATTRIB_DENSITY_VALUE));
		assertArrayEquals(new short[] { 4, 12 }, (short[]) attr(part, VueEntityAttributes.ATTRIB_DENSITY_UNITS));
		assertEquals(0.25, attr(part, VueEntityAttributes.ATTRIB_TRANSPARENCY));
		assertEquals(2, attr(part, VueEntityAttributes.ATTRIB_RENDERMODE));
		assertEquals("bolt.prt", attr(part, VueEntityAttributes.ATTRIB_MISSING_XREF));
		assertEquals(Boolean.FALSE, attr(part, VISIBLE));
		assertFalse(model.page.isEntityVisible(part));
		assertEquals("-1.0 -2.0 -3.0 - 4.0 5.0 6.0", range(part.getEntityInfo().getBoundingBox(null)));
	}

	@Test
	void initialVisibilityOptionOverridesTheHiddenFlag() throws Exception {
		model.bean.getProfile().addInteger("Options", "InitialVisibility", 1); // all shown
		model.read(flaggedPart().deflated());
		assertTrue(model.page.isEntityVisible(model.page.getChildren()[0]));

		ServerModel hidden = new ServerModel();
		hidden.bean.getProfile().addInteger("Options", "InitialVisibility", 2); // all hidden
		hidden.read(Stream.tree(1).part(1, "Block", 0, 0, 0).body(2, 100).end().deflated());
		assertFalse(hidden.page.isEntityVisible(hidden.page.getChildren()[0]));
		hidden.close();
	}

	@Test
	void importedModelFollowsTheModelsIdsAndIsScaled() throws Exception {
		model.read(Stream.tree(1).part(1, "Block", 0, 0, 0).body(2, 100).end().deflated());
		VueEntity root = model.page.loadEntity(model.page, Stream.tree(1).part(1, "Other", 0, 0, 0).body(2, 100).deflated(), 2);
		assertEquals(VueEntity.TYPE_ASSEMBLY, root.getType());
		assertEquals(101, root.getID()); // past the model's entity ids and geometry groups
		VueEntity body = model.page.getEntity(103);
		assertEquals(201, body.getGeometry().getTypeCode());
		assertEquals(100, model.page.getEntity(2).getGeometry().getTypeCode());

		model.meshes(101, box(100), 100); // the imported document's own group 100
		assertEquals(Collections.emptyList(), model.errors);
		assertEquals(8, body.getGeometry().getLevel());
		assertEquals(0, model.page.getEntity(2).getGeometry().getLevel());
		assertEquals("0.0 0.0 0.0 - 20.0 40.0 60.0", range(model.page.getEntityInfo().getBoundingBox(null))); // doubled
	}

	/**
	 * A page's strategy job runs on its own thread: a pass under way when the page is disposed,
	 * which stops its strategies, meets disposed entities and reports nothing; the job's next pass
	 * does nothing.
	 */
	@Test
	void aStrategyPassStoppedUnderItReportsNothing() throws Exception {
		model.read(Stream.tree(1).part(1, "Block", 0, 0, 0).body(2, 100).end().deflated());
		StrategyManager strategies = model.page.getStrategies();
		strategies.addFilter(new BaseFilter() {
			protected long getInterval() {
				return 0;
			}

			public void apply(StrategyContext context) {
				strategies.stop(); // the page disposed meanwhile
				throw new NullPointerException("an entity without its info");
			}
		}, 0);
		strategies.applyFilters(true);
		assertEquals(Collections.emptyList(), model.errors);
		model.close();
		assertFalse(strategies.applyFilters(true));
	}

	/** A volume attribute ('F'): its value and length unit (5, metres), shown as the properties page shows it. */
	@Test
	void aVolumeAttributeShowsItsLengthUnit() throws Exception {
		byte[] value = new Stream().d(2).b(5).bytes.toByteArray();
		Object volume = AttributeReader.readValue((byte) 'F', new ConvertedInputStream(new ByteArrayInputStream(value)));
		assertEquals("2.0 m^3", volume.toString());
	}

	/** A length attribute ('D') in millimetres (length unit 1). */
	@Test
	void aLengthAttributeShowsItsUnit() throws Exception {
		byte[] value = new Stream().d(2).b(1).bytes.toByteArray();
		Object length = AttributeReader.readValue((byte) 'D', new ConvertedInputStream(new ByteArrayInputStream(value)));
		assertEquals("2.0 mm", length.toString());
	}

	/** A mesh answer with one record of the data type, its length off by the given bytes. */
	private static byte[] answer(int group, int type, int lengthError) throws Exception {
		byte[] data = new Stream().box(0, 0, 0, 10, 20, 30).bytes.toByteArray();
		Stream s = new Stream().i(0, group).b(type).i(data.length + lengthError);
		s.out.write(data);
		return s.i(-1, -1).deflated();
	}

	@Test
	void meshRecordsTheModelCannotReadAreReported() throws Exception {
		model.read(Stream.tree(2).part(1, "A", 0, 0, 0).body(2, 100).part(3, "B", 0, 0, 0).body(4, 101).end()
				.deflated());
		model.meshes(answer(100, 1, -4), 100); // shorter than the mesh it holds
		model.meshes(answer(101, 3, 0), 101); // of no known data type
		String error = "Error while processing model data: java.io.IOException: ";
		assertEquals(Arrays.asList(error + "Mesh stream formats on server and client differ!!",
				error + "Error while reading mesh stream!"), model.errors);
	}
}
