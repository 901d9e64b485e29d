package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.vueaction.dialogs.MeasureArcMode;
import com.melsanor.vueaction.dialogs.MeasureDialog2;
import com.melsanor.vueframe.FrameFixture;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * J8: Distance of the Analysis menu opens the measuring dialog on its distance tab, which shows
 * the distance between the points the measuring tool picked, with its x and y parts, in inches
 * (the page has 100 dots per inch). The points are handed over as the tool does: the tool's snap
 * lookup needs the 2D model of a metafile page, which a page served as images has not.
 */
class AnalysisMeasureTest {

	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void theDistanceTabShowsTheDistanceBetweenTwoPoints() throws Exception {
		fixture = new FrameFixture();
		fixture.open("page.png");

		fixture.invoke("VueActionAnalysisMeasure", "Distance");
		MeasureDialog2 dialog = FrameFixture.shown(MeasureDialog2.class);
		assertTrue(dialog.getSelectedTab() instanceof MeasureArcMode);
		List<String> shown = FrameFixture.onEdt(() -> {
			dialog.setItems(new Vector<>(List.of(new PAN_CtlPoint(100, 100, 0), new PAN_CtlPoint(400, 500, 0))));
			return texts(dialog, new ArrayList<>());
		});

		// distance, delta x, delta y
		assertEquals(List.of("5", "3", "4"), shown.subList(0, 3));
	}

	private static List<String> texts(Container c, List<String> out) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextComponent) {
				out.add(((JTextComponent) child).getText());
			} else if (child instanceof Container) {
				texts((Container) child, out);
			}
		}
		return out;
	}
}
