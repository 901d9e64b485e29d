/*
 * Drives a MarkupBean through MarkupFixture. onePerFamily builds one spec of each entity family,
 * the fixture adds the specs to the bean's active layer, and the fixture's click, mouse and drag
 * helpers stand in for the user in select mode. Markup written by f.write is read back with
 * MarkupFixture.read and compared by class, bounding range, author and modification time. Tests
 * that lay out text boxes run inside onEventThread. assertRange compares two ranges corner by
 * corner within 1e-6.
 */
package com.melsanor.markupbean;

import static com.melsanor.markupbean.MarkupFixture.poly;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.wmf.WmfImageWriter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Markup entities of every family are added to the active layer of a markup bean, moved
 * with the select tool, undone and redone, written with the markup writer and read back.
 */
class MarkupEntitiesTest {

	/**
	 * The body of the note, the text boxes and the leader's text box; the string is ASCII only, so
	 * the platform charset gives the same bytes.
	 */
	private static final byte[] RTF = "{\\rtf1\\ansi note text}".getBytes();

	/** One spec per family, built as the tools and the clipboard paste build them. */
	static List<MarkupEntitySpec> onePerFamily(MarkupEntitySpec base) throws Exception {
		// A 4 by 4 image, all black as a new TYPE_INT_RGB image starts, converted to WMF as the
		// symbol's metafile.
		byte[] wmf = new WmfImageWriter().convertToWmf(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
		// The distance stands on a measure over a horizontal 100-unit segment from 10,400 to
		// 110,400, labelled "100".
		DistanceSpec distance = new DistanceSpec(new MeasureSpec(base, poly(10, 400, 110, 400), "100", 0));
		// Two point types, one per point of the segment, both zero.
		distance.setPtsType(new short[2]);
		// The list order is the order of adding, so the move loop can find each entity's moved
		// copy at the same layer index.
		return Arrays.asList(
				new LineSpec(base, new PAN_CtlPoint(10, 10, 0), new PAN_CtlPoint(100, 50, 0)),
				new PolyLineSpec(base, poly(110, 10, 150, 80, 190, 20)),
				new PolygonSpec(base, poly(210, 10, 250, 80, 290, 20)),
				new RectangleSpec(base, new PAN_Rectangle(320, 20, 60, 40)),
				new CircleSpec(base, new PAN_Arc(450, 50, 60, 60, 0, 360, 0)),
				new ArcSpec(base, new PAN_Arc(550, 50, 60, 60, 0, 90, 0)),
				new CloudSpec(base, new PAN_Rectangle(620, 20, 60, 40)),
				new FreeStyleSpec(base, new PAN_CtlPolygon[] { poly(710, 10, 730, 50, 760, 20, 790, 60) }, false),
				new NoteSpec(base, new PAN_CtlPoint(50, 250, 0), null, RTF),
				new TextBoxSpec(base, new PAN_CtlPoint(100, 200, 0), RTF, new PAN_CtlPoint(200, 250, 0), 0),
				new LeaderSpec(new TextBoxSpec(base, new PAN_CtlPoint(300, 200, 0), RTF, new PAN_CtlPoint(360, 220, 0), 0),
						poly(250, 250, 330, 220)),
				new SymbolSpec(base, new PAN_Rectangle(420, 220, 60, 40), "symbol", wmf),
				new IntelliStampSpec(base, new PAN_Rectangle(620, 220, 60, 40), "stamp"),
				distance);
	}

	/** The text boxes lay out their text on the event thread: the test runs there too. */
	static void onEventThread(org.junit.jupiter.api.function.Executable body) throws Throwable {
		// A one-element array lets the Runnable pass the failure out, since it cannot throw
		// checked exceptions; the failure is rethrown on the calling thread so JUnit reports the
		// test's own exception. invokeAndWait throws an Error if it is called from the event
		// thread itself.
		Throwable[] failure = new Throwable[1];
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			try {
				body.execute();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	@Test
	void eachFamilyIsMovedUndoneRedoneAndReadBackEqual() throws Throwable {
		onEventThread(this::eachFamily);
	}

	private void eachFamily() throws Exception {
		MarkupFixture f = new MarkupFixture();
		List<MarkupEntity> added = new ArrayList<>();
		for (MarkupEntitySpec spec : onePerFamily(f.bean.getMarkupEntitySpec())) {
			MarkupEntity e = f.add(spec);
			// Each spec names the class of the entity the bean makes from it.
			assertEquals(spec.getEntityClassName(), e.getClass().getName());
			added.add(e);
		}
		MarkupLayer layer = f.bean.getActiveMarkupLayer();
		assertEquals(added, Arrays.asList(layer.getEntities()));

		// each drag replaces the entity by a moved copy, as one undo step
		f.bean.setActionMode(MarkupBean.ACTION_MODE_SEL);
		// Undo depth before the moves; each drag must add exactly one step.
		int steps = f.bean.getUndoDepth();
		for (int i = 0; i < added.size(); i++) {
			MarkupEntity e = added.get(i);
			PAN_CtlPoint grab = f.grabPoint(e);
			// Every entity is dragged by 4 across and 6 down; a box from 10,10 to 100,50 would
			// then be expected at 14,16 to 104,56.
			f.drag(grab, new PAN_CtlPoint(grab.x + 4, grab.y + 6, 0));
			// The moved copy takes its original's place in the layer.
			MarkupEntity moved = layer.getEntities()[i];
			assertNotSame(e, moved, e.getClass().getSimpleName());
			PAN_CtlRange expected = new PAN_CtlRange(e.getBoundingRect());
			expected.translate(4, 6);
			assertRange(expected, moved.getBoundingRect(), e.getClass().getSimpleName());
		}
		// With the 14 families, the depth grows by 14.
		assertEquals(steps + added.size(), f.bean.getUndoDepth());
		List<MarkupEntity> moved = Arrays.asList(layer.getEntities());

		// Undoing every drag brings back the original instances in order, and redoing all of them
		// brings back the moved copies.
		f.bean.undo(added.size());
		assertEquals(added, Arrays.asList(layer.getEntities()));
		assertTrue(f.bean.canRedo());
		f.bean.redo(added.size());
		assertEquals(moved, Arrays.asList(layer.getEntities()));

		// Read with the same bottom-up flag the fixture was built with: false here, true in the
		// bottom-up test.
		Markup read = MarkupFixture.read(f.write(), false);
		MarkupEntity[] back = read.getActiveLayer().getEntities();
		assertEquals(moved.size(), back.length);
		for (int i = 0; i < back.length; i++) {
			MarkupEntity m = moved.get(i);
			String name = m.getClass().getSimpleName();
			assertEquals(m.getClass(), back[i].getClass(), name);
			assertRange(m.getBoundingRect(), back[i].getBoundingRect(), name);
			// Every entity read back must carry the author tester.
			assertEquals("tester", back[i].getAuthorName(), name);
			// Compared in whole seconds, so milliseconds lost in the written form do not fail the
			// check.
			assertEquals(m.getModificationDate() / 1000, back[i].getModificationDate() / 1000, name);
		}
	}

	@Test
	void entitiesSelectedTogetherAreMovedTogetherByTheDrag() throws Throwable {
		onEventThread(() -> {
			MarkupFixture f = new MarkupFixture();
			MarkupEntitySpec base = f.bean.getMarkupEntitySpec();
			f.add(new LineSpec(base, new PAN_CtlPoint(100, 100, 0), new PAN_CtlPoint(300, 100, 0)));
			f.add(new LineSpec(base, new PAN_CtlPoint(400, 400, 0), new PAN_CtlPoint(500, 400, 0)));
			f.bean.setActionMode(MarkupBean.ACTION_MODE_SEL);

			// a click on one line and a Ctrl-click on the other select both; a drag moves them
			PAN_CtlPoint onSecond = new PAN_CtlPoint(450, 400, 0);
			// A plain click selects the first line; the Ctrl press and release on the second adds
			// it to the selection. The drag from the second line, by 40 across and 60 down, then
			// moves both.
			f.click(new PAN_CtlPoint(150, 100, 0));
			f.mouse(MouseEvent.MOUSE_PRESSED, onSecond, InputEvent.CTRL_DOWN_MASK);
			f.mouse(MouseEvent.MOUSE_RELEASED, onSecond, InputEvent.CTRL_DOWN_MASK);
			f.drag(onSecond, new PAN_CtlPoint(490, 460, 0));

			MarkupEntity[] moved = f.bean.getActiveMarkupLayer().getEntities();
			assertEquals(2, moved.length);
			// The first line, 100,100 to 300,100, moved by 40 and 60 ends at 140,160 to 340,160.
			assertRange(new PAN_CtlRange(140, 160, 0, 340, 160, 0), moved[0].getBoundingRect(), "first line");
			assertRange(new PAN_CtlRange(440, 460, 0, 540, 460, 0), moved[1].getBoundingRect(), "second line");
		});
	}

	@Test
	void entitiesSelectedTogetherAreGroupedIntoOneAndUngroupedAgain() throws Throwable {
		onEventThread(() -> {
			MarkupFixture f = new MarkupFixture();
			MarkupEntitySpec base = f.bean.getMarkupEntitySpec();
			f.add(new LineSpec(base, new PAN_CtlPoint(100, 100, 0), new PAN_CtlPoint(300, 100, 0)));
			f.add(new LineSpec(base, new PAN_CtlPoint(400, 400, 0), new PAN_CtlPoint(500, 400, 0)));
			f.bean.setActionMode(MarkupBean.ACTION_MODE_SEL);
			PAN_CtlPoint onSecond = new PAN_CtlPoint(450, 400, 0);
			f.click(new PAN_CtlPoint(150, 100, 0));
			f.mouse(MouseEvent.MOUSE_PRESSED, onSecond, InputEvent.CTRL_DOWN_MASK);
			f.mouse(MouseEvent.MOUSE_RELEASED, onSecond, InputEvent.CTRL_DOWN_MASK);

			// Grouping replaces the two selected lines with one MarkupGroup holding both as
			// children; ungrouping puts two entities back in the layer.
			f.bean.selectionGroup();
			MarkupEntity[] grouped = f.bean.getActiveMarkupLayer().getEntities();
			assertEquals(1, grouped.length);
			assertEquals(2, ((MarkupGroup) grouped[0]).getChildCount());
			f.bean.selectionUnGroup();
			assertEquals(2, f.bean.getActiveMarkupLayer().getEntities().length);
		});
	}

	/** A horizontal line and a straight freestyle stroke given a taller box by its handles stay where they are drawn. */
	@Test
	void straightStrokesGivenATallerBoxKeepTheirPoints() throws Throwable {
		onEventThread(() -> {
			MarkupFixture f = new MarkupFixture();
			MarkupEntitySpec base = f.bean.getMarkupEntitySpec();
			MarkupEntityImpl line = (MarkupEntityImpl) f.add(new LineSpec(base, new PAN_CtlPoint(100, 100, 0), new PAN_CtlPoint(300, 100, 0)));
			MarkupEntityImpl stroke = (MarkupEntityImpl) f.add(new FreeStyleSpec(base, new PAN_CtlPolygon[] { poly(100, 300, 200, 300, 300, 300) }, false));
			// Both strokes have no height. After the new boxes the line spans 100 to 400 across
			// and stays at y 100, while the freestyle stroke keeps 100 to 300 at y 300, as the
			// assertions show.
			line.setBoundingRect(new PAN_CtlRange(100, 100, 0, 400, 200, 0));
			stroke.setBoundingRect(new PAN_CtlRange(100, 300, 0, 400, 400, 0));
			assertRange(new PAN_CtlRange(100, 100, 0, 400, 100, 0), line.getBoundingRect(), "line");
			assertRange(new PAN_CtlRange(100, 300, 0, 300, 300, 0), stroke.getBoundingRect(), "freestyle");
		});
	}

	/** A hyperlink draws nothing and has no box: a resize of the entity it hangs on, or of the link itself, passes it by. */
	@Test
	void anEntityWithAHyperlinkThatHasItsOwnChildIsResizedWithoutFailing() {
		MarkupFixture f = new MarkupFixture();
		MarkupEntitySpec base = f.bean.getMarkupEntitySpec();
		// Runs off the event thread, as no text box is laid out. The hyperlink carries a hyperlink
		// child of its own and hangs on the line; resizing the line and then the link must not
		// throw, and the link keeps a null box.
		MarkupEntityImpl line = (MarkupEntityImpl) f.add(new LineSpec(base, new PAN_CtlPoint(100, 100, 0), new PAN_CtlPoint(300, 100, 0)));
		MarkupHyperlink link = new MarkupHyperlink(base);
		link.addChild(new MarkupHyperlink(base));
		line.addChild(link);
		line.setBoundingRect(new PAN_CtlRange(100, 100, 0, 400, 100, 0));
		link.setBoundingRect(new PAN_CtlRange(100, 100, 0, 400, 100, 0));
		assertRange(new PAN_CtlRange(100, 100, 0, 400, 100, 0), line.getBoundingRect(), "line");
		assertNull(link.getBoundingRect());
	}

	@Test
	void textBoxesKeepTheirBoxOnABottomUpPage() throws Throwable {
		onEventThread(this::bottomUp);
	}

	private void bottomUp() throws Exception {
		// drawings whose y axis points up store the box corner below the insertion point
		MarkupFixture f = new MarkupFixture(true);
		MarkupEntitySpec base = f.bean.getMarkupEntitySpec();
		// The corner 200,200 lies below the insertion point 100,250, so the box spans y 200 to
		// 250.
		MarkupEntity box = f.add(new TextBoxSpec(base, new PAN_CtlPoint(100, 250, 0), RTF, new PAN_CtlPoint(200, 200, 0), 0));
		MarkupEntity leader = f.add(new LeaderSpec(
				new TextBoxSpec(base, new PAN_CtlPoint(300, 250, 0), RTF, new PAN_CtlPoint(360, 230, 0), 0), poly(250, 150, 330, 230)));
		assertRange(new PAN_CtlRange(100, 200, 0, 200, 250, 0), box.getBoundingRect(), "text box");

		// Read back bottom-up, both the text box and the leader must keep the boxes they had
		// before writing.
		MarkupEntity[] back = MarkupFixture.read(f.write(), true).getActiveLayer().getEntities();
		assertRange(box.getBoundingRect(), back[0].getBoundingRect(), "text box");
		assertRange(leader.getBoundingRect(), back[1].getBoundingRect(), "leader");
	}

	/** A symbol read back under a UDE name no designer is known for still draws its metafile. */
	@Test
	void anEntityWithoutItsDesignerDrawsItsMetafile() throws Exception {
		MarkupFixture f = new MarkupFixture();
		byte[] black = new WmfImageWriter().convertToWmf(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
		f.add(new SymbolSpec(f.bean.getMarkupEntitySpec(), new PAN_Rectangle(420, 220, 60, 40), "symbol", black));
		// ISO-8859-1 maps each byte to one char and back, so swapping the designer's DLL name in
		// the string leaves every other byte of the file unchanged.
		String file = new String(f.write(), "ISO-8859-1").replace(MarkupEntityReader.symbolDllName, "ude_xyz.dll");

		MarkupFixture read = new MarkupFixture();
		read.bean.readMarkup(new ByteArrayInputStream(file.getBytes("ISO-8859-1")), true);
		MarkupEntityImpl unknown = (MarkupEntityImpl) read.bean.getActiveMarkupLayer().getEntities()[0];
		// A UDE name with no known designer gets an UnknownUdeDesigner.
		assertEquals(UnknownUdeDesigner.class, unknown.getUDEDesigner().getClass());
		Graphics g = read.screen.getGraphics();
		g.setColor(Color.white);
		// The screen is cleared to white first, so a black pixel can only come from the symbol's
		// metafile.
		g.fillRect(0, 0, 1000, 1000);
		read.bean.paint(g);
		g.dispose();
		// The sampled point lies within the symbol's placement; with the alpha byte masked off, 0
		// means black, so the metafile was drawn.
		assertEquals(0, read.screen.getRGB(450, 240) & 0xFFFFFF);
	}

	static void assertRange(PAN_CtlRange expected, PAN_CtlRange actual, String what) {
		// Corners are compared in the order min x, min y, max x, max y; the message prints both
		// ranges whole.
		double[] e = { expected.min.x, expected.min.y, expected.max.x, expected.max.y };
		double[] a = { actual.min.x, actual.min.y, actual.max.x, actual.max.y };
		assertArrayEquals(e, a, 1e-6, what + ": " + expected + " / " + actual);
	}
}
